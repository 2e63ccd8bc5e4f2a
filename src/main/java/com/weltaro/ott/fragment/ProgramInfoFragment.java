/*
 * Shows the playing program's details over the player, with a seek bar, a movable seek indicator
 * and a scrolling timeline of the channel's programs. The host forwards key presses, and
 * mVerticalCursor routes them. In SEEKBAR mode, left and right move the indicator and OK seeks to
 * it. In PROGRAMS mode, left and right move a selection along the timeline and OK opens the
 * selected program. updateProgram resets the views and rebuilds the timeline from SGContents
 * asynchronously. expand and collapse switch modes after a 100 ms delay, and mAnimating blocks
 * position updates until about 400 ms after each switch.
 */
package com.weltaro.ott.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.weltaro.ott.BitmapLruCache;
import com.weltaro.ott.CLog;
import com.weltaro.ott.CSeekBar;
import com.weltaro.ott.CUtils;
import com.weltaro.ott.ChannelPlayActivity;
import com.weltaro.ott.R;
import com.weltaro.ott.data.CChannelContent;
import com.weltaro.ott.data.CProgram;
import com.weltaro.ott.data.CSchedule;
import com.weltaro.ott.data.singleton.SGContents;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramInfoFragment extends Fragment {

	enum VerticalCursor { SEEKBAR, PROGRAMS };

	/**
	 * Number of program views attached to the timeline at once, with separators between them.
	 */
	private static final int PROGRAM_LIST_NUMBER = 5;
	
	private TextView _duration;
	private TextView _current;
	private CSeekBar _seekbar;
	private LinearLayout _timeline;
	private FrameLayout _seekIndicator;
	private TextView _indicatorTime;
	private ViewGroup _detailFrame;
	private TextView _description;
	private ImageView _arrow;
	
	private CProgram mCurrentProgram;
	private String mChno;
	/**
	 * Index of the playing program in the channel's program list. 0 if no id matches.
	 */
	private int mPlayingProgramCursor = 0;
	/**
	 * Index of the selected program in the same list. It doubles as the index into mProgramViews.
	 */
	private int mSelectingProgramCursor = 0;
	/**
	 * List index of the first program attached to the timeline.
	 */
	private int mProgramListLeftEdge = 0;
	private RequestQueue mRequestQueue;
	private ImageLoader imageLoader;
	/**
	 * One inflated row per program, in the order of content.getPrograms(). Only a window of
	 * PROGRAM_LIST_NUMBER rows is attached to _timeline.
	 */
	private ArrayList<View> mProgramViews = new ArrayList<View>();
	private VerticalCursor mVerticalCursor = VerticalCursor.SEEKBAR;
	/**
	 * Seek target in the seek bar's units, which are those of the program duration.
	 */
	private int mSeekIndicatorPosition = 0;
	/**
	 * While true, updateCurrentPosition ignores playback updates so the seek bar stays still
	 * during a switch.
	 */
	private volatile boolean mAnimating = false;
	
	public ProgramInfoFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.program_info, null, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        ImageLoader.ImageCache imageCache = new BitmapLruCache();
        mRequestQueue = Volley.newRequestQueue(getActivity());
        imageLoader = new ImageLoader(mRequestQueue, imageCache);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each fragment starts its own queue, so its worker threads end with it.
		mRequestQueue.stop();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			// Arguments are parsed only on the first start. Later starts keep the program last set
			// through updateProgram.
			if (mCurrentProgram == null) {
				mCurrentProgram = new CProgram(new JSONObject(getArguments().getString("program")));
				mChno = getArguments().getString("chno");
			}
		}
		catch (JSONException e) {
			CLog.e("Error when parsing program info", e);
			// Views are then left unbound. _current stays null, so updateCurrentPosition does
			// nothing.
			return;
		}
		// Runs on every start, so the timeline is rebuilt each time the fragment becomes visible.
		initViews();
	}
	
	private void initViews() {
		_current = (TextView)getView().findViewById(R.id.current_position);
		_duration = (TextView)getView().findViewById(R.id.duration);
		_seekbar = (CSeekBar)getView().findViewById(R.id.seekbar);
		_timeline = (LinearLayout)getView().findViewById(R.id.timeline);
		_seekIndicator = (FrameLayout)getView().findViewById(R.id.seek_indicator);
		_indicatorTime = (TextView)_seekIndicator.findViewById(R.id.indicator_time);
		_detailFrame = (ViewGroup)getView().findViewById(R.id.detail);
		_description = (TextView)_detailFrame.findViewById(R.id.desc);
		_arrow = (ImageView)getView().findViewById(R.id.arrow);

		updateProgram(mCurrentProgram, mChno);
	}
	
	private void fillTimeLine() {
		_timeline.removeAllViews();
		mProgramViews.clear();
		
		// Cursors return to 0 until the content callback finds the playing program.
		mPlayingProgramCursor = 0;
		mProgramListLeftEdge = 0;
		SGContents.requestContent(mChno,new SGContents.CBContentRequest() {
			@Override public void execute(CChannelContent content) {
				// The overlay may have been closed while the programs were on their way.
				if (!isAdded())
					return;
				SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
				List<CProgram> programs = content.getPrograms();
				
				// Matches by id. If nothing matches, the playing index stays 0.
				for (int i=0;i<programs.size();i++) {
					if (programs.get(i).getId().equals(mCurrentProgram.getId())) {
						mPlayingProgramCursor = i;
						break;
					}
				}
				for (CProgram v: programs) {
					// Not attached yet, so the same row objects can be attached and detached as
					// the window scrolls.
					View item = getLayoutInflater(null).inflate(R.layout.li_timeline, _timeline, false);
					CSchedule sch = content.getScheduleByProgramId(v.getId());
					((TextView)item.findViewById(R.id.time)).setText(
							fmt.format(sch.getStartDate().getTime()) + "~" + fmt.format(sch.getEndDate().getTime()));
					((TextView)item.findViewById(R.id.name)).setText(v.getTitle());
					mProgramViews.add(item);
				}
				// Places the playing program in the last slot when it can. With playing index 7,
				// programs 3 to 7 show. With index 2, the edge is -2, which is clamped to 0, and
				// programs 0 to 4 show.
				mProgramListLeftEdge = mPlayingProgramCursor - PROGRAM_LIST_NUMBER + 1;
				if (mProgramListLeftEdge < 0) mProgramListLeftEdge = 0;
				for (int i=mProgramListLeftEdge;i < mProgramListLeftEdge + PROGRAM_LIST_NUMBER && i < programs.size(); i++) {
					_timeline.addView(mProgramViews.get(i));
					// The check is against the window's last slot, not the list size. A full
					// window gives program, separator, and so on, ending with a program, nine
					// children in all. With three programs, a separator also follows the third.
					if (i<mProgramListLeftEdge + PROGRAM_LIST_NUMBER - 1) {
						_timeline.addView(getLayoutInflater(null).inflate(R.layout.sep_timeline, _timeline, false));
					}
				}
				// Both cursors start on the playing program. This is set inside the callback,
				// because the playing index is only known once content arrives, and before the
				// focus is drawn on the new list.
				mSelectingProgramCursor = mPlayingProgramCursor;
				// Redraws the mode's marker on the new rows: the playing highlight in SEEKBAR
				// mode, the selection in PROGRAMS mode.
				switch (mVerticalCursor) {
				case SEEKBAR:
					highlightCurrentProgram();
					break;
				case PROGRAMS:
					showFocus();
					break;
				}
			}});
	}
	
	private void highlightCurrentProgram() {
		mProgramViews.get(mPlayingProgramCursor).setBackgroundResource(R.drawable.timeline_bg_playing);
	}
	
	private void moveProgramCursor(int delta) {
		ViewGroup list = (ViewGroup)getView().findViewById(R.id.timeline);
		
		// Moves past either end of the program list are ignored.
		if (mSelectingProgramCursor+delta >= 0 && mSelectingProgramCursor+delta < mProgramViews.size()) {
			hideFocus();
			mSelectingProgramCursor += delta;

			// Scrolling left drops the rightmost program view and the separator before it, and
			// prepends a separator and the newly selected program.
			if (mSelectingProgramCursor < mProgramListLeftEdge) {
				// Example: with edge 3 showing 3 to 7 and the selection moving to 2, the edge
				// becomes 2. Program 7 and the separator before it are removed, then a separator
				// and program 2 are put in front.
				mProgramListLeftEdge--;
				if (mProgramViews.size() > mProgramListLeftEdge+PROGRAM_LIST_NUMBER) {
					list.removeView(mProgramViews.get(mProgramListLeftEdge+PROGRAM_LIST_NUMBER));
					list.removeViewAt(list.getChildCount()-1);
				}
				list.addView(getLayoutInflater(null).inflate(R.layout.sep_timeline, _timeline, false),0);
				list.addView(mProgramViews.get(mSelectingProgramCursor), 0);
			}
			else if (mSelectingProgramCursor > mProgramListLeftEdge+PROGRAM_LIST_NUMBER-1) {
				// Scrolling right drops the first program and the separator after it, then appends
				// a separator and the selected program. Example: edge 0 showing 0 to 4 with the
				// selection moving to 5 gives edge 1 showing 1 to 5.
				mProgramListLeftEdge++;
				list.removeViewAt(0);
				list.removeViewAt(0);
				if (mSelectingProgramCursor<mProgramViews.size()) {
					list.addView(getLayoutInflater(null).inflate(R.layout.sep_timeline, _timeline, false));
					list.addView(mProgramViews.get(mSelectingProgramCursor));
				}
			}
			showFocus();
			// The details are refreshed from the channel content, and the callback reads the
			// selection index at the time it runs.
			SGContents.requestContent(mChno, new SGContents.CBContentRequest() {
				@Override
				public void execute(CChannelContent content) {
					previewProgram(content.getPrograms().get(mSelectingProgramCursor));
				}});
		}
	}
	
	private void showFocus() {
		mProgramViews.get(mSelectingProgramCursor).setBackgroundResource(R.drawable.timeline_bg_focused);
	}
	
	private void hideFocus() {
		// Leaving the playing program restores its playing background instead of clearing it.
		if (mSelectingProgramCursor==mPlayingProgramCursor) {
			highlightCurrentProgram();
		}
		else {
			mProgramViews.get(mSelectingProgramCursor).setBackgroundColor(
					Color.argb(0,0,0,0));
		}
	}
	
	public void updateCurrentPosition(int currentPosition) {
		// Skipped during a mode switch and before the views are bound.
		if (!mAnimating && _current!=null) {
			_current.setText(CUtils.MSecToHHMMSS(currentPosition));
			_seekbar.setProgress(currentPosition);
		}
	}
	
	private void expand() {
		mAnimating = true;
		// The switch runs 100 ms later on a Timer thread and is handed to the UI thread, because
		// views may only be changed there.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				ProgramInfoFragment.this.getActivity().runOnUiThread(
						expandTask);
			}}, 100L);
	}
	
	private Runnable expandTask = new Runnable() {
		public void run() {
			_arrow.setImageResource(R.drawable.timeline_arrow_down);
			_seekIndicator.setVisibility(View.GONE);
			_detailFrame.setVisibility(View.VISIBLE);
			mVerticalCursor = VerticalCursor.PROGRAMS;
			// Entering the program row always starts the selection on the playing program, showing
			// its details.
			mSelectingProgramCursor = mPlayingProgramCursor;
			previewProgram(mCurrentProgram);
			showFocus();
			// mAnimating is cleared about 400 ms later on a timer thread; it is volatile, so the
			// UI thread sees the change.
			new Timer().schedule(new TimerTask() {
				@Override public void run() { mAnimating = false; }
			}, 400L);
		}};
	
	private void collapse() {
		mAnimating = true;
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				ProgramInfoFragment.this.getActivity().runOnUiThread(
						collapseTask);
			}}, 100L);
	}
	
	private Runnable collapseTask = new Runnable() {
		public void run() {
			_arrow.setImageResource(R.drawable.timeline_arrow_up);
			_detailFrame.setVisibility(View.GONE);
			mVerticalCursor = VerticalCursor.SEEKBAR;
			// The selected row loses its focus background. The selection index itself is kept
			// until the next expand resets it.
			hideFocus();
			new Timer().schedule(new TimerTask() {
				@Override public void run() { mAnimating = false; }
			}, 400L);
			}};
	
	public void onUpPressed() {
		// Up only opens the program row, and down only closes it. Each does nothing in the other
		// mode.
		switch (mVerticalCursor) {
		case SEEKBAR:
			expand();
			break;
		case PROGRAMS:
			break;
		}
	}

	public void onDownPressed() {
		switch (mVerticalCursor) {
		case SEEKBAR:
			break;
		case PROGRAMS:
			collapse();
			break;
		}
	}
	
	public void onLeftPressed() {
		switch (mVerticalCursor) {
		case SEEKBAR:
			// The first press only shows the indicator at the current playback position. Each
			// later press moves it by 10000 units.
			if (_seekIndicator.getVisibility()!=View.VISIBLE) {
				mSeekIndicatorPosition = _seekbar.getProgress();
				moveSeekIndicator(0);
			}
			else moveSeekIndicator(-10000);
			break;
		case PROGRAMS:
			moveProgramCursor(-1);
			break;
		}
	}

	public void onRightPressed() {
		switch (mVerticalCursor) {
		case SEEKBAR:
			if (_seekIndicator.getVisibility()!=View.VISIBLE) {
				mSeekIndicatorPosition = _seekbar.getProgress();
				moveSeekIndicator(0);
			}
			else moveSeekIndicator(10000);
			break;
		case PROGRAMS:
			moveProgramCursor(1);
			break;
		}
	}
	
	public void onOKPressed() {
		switch (mVerticalCursor) {
		case SEEKBAR:
			// Only a shown indicator holds a position to seek to.
			if (_seekIndicator.getVisibility()==View.VISIBLE)
				((ChannelPlayActivity)getActivity()).seekTo(mSeekIndicatorPosition);
			// Hiding the indicator makes the next left or right press start again from the
			// playback position.
			_seekIndicator.setVisibility(View.GONE);
			break;
		case PROGRAMS:
			// The program list is fetched again, and the program at the selected index is opened
			// on this channel through the host.
			SGContents.requestContent(mChno, new SGContents.CBContentRequest() {
				@Override public void execute(CChannelContent content) {
					if (content != null ) {
						List<CProgram> videos = content.getPrograms();
						CProgram video = videos.get(mSelectingProgramCursor);
						String videoId = video.getId();
						((ChannelPlayActivity)getActivity()).openChannel(mChno, videoId, false);
					}
				}});
			break;
		}
	}
	
	private void moveSeekIndicator(int delta) {
		_seekIndicator.setVisibility(View.VISIBLE);
		mSeekIndicatorPosition += delta;
		// Keeps the target within 0 and the seek bar's max.
		if (mSeekIndicatorPosition < 0) mSeekIndicatorPosition = 0;
		else if (mSeekIndicatorPosition > _seekbar.getMax()) mSeekIndicatorPosition = _seekbar.getMax();
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)_seekIndicator.getLayoutParams();
		int width = _seekbar.getWidth();
		// Places the indicator in proportion along the bar. Example: position 30000, max 120000
		// and width 800 give a margin of 200. The long cast keeps position times width from
		// overflowing an int, and a max of 0 is treated as 1.
		params.leftMargin = (int)((long)mSeekIndicatorPosition * width / (_seekbar.getMax()==0?1:_seekbar.getMax()));
		_indicatorTime.setText(CUtils.MSecToHHMMSS(mSeekIndicatorPosition));
	}
	
	/**
	 * Changes only the text fields. The seek bar and time labels still show the playing program.
	 */
	private void previewProgram(CProgram program) {	
		((TextView)getView().findViewById(R.id.title)).setText(program.getTitle());
		((TextView)getView().findViewById(R.id.director)).setText(getString(R.string.info_director,program.getMeta().getDirector()));
		((TextView)getView().findViewById(R.id.actor)).setText(getString(R.string.info_actor, program.getMeta().getActor()));
		_description.setText(program.getMeta().getDescription());
	}
	
	/**
	 * Needs the views bound by initViews, since every field is written through them. The host can
	 * call it to switch to another program or channel.
	 */
	public void updateProgram(CProgram program, String chno) {		
		mCurrentProgram = program;
		mChno = chno;
		((TextView)getView().findViewById(R.id.title)).setText(mCurrentProgram.getTitle());
		((TextView)getView().findViewById(R.id.director)).setText(getString(R.string.info_director,mCurrentProgram.getMeta().getDirector()));
		((TextView)getView().findViewById(R.id.actor)).setText(getString(R.string.info_actor, mCurrentProgram.getMeta().getActor()));
		_current.setText("00:00:00");
		// The duration becomes the seek bar's range, so the positions passed to
		// updateCurrentPosition and seekTo use the same units.
		_seekbar.setMax(mCurrentProgram.getMeta().getDuration());
		_duration.setText(CUtils.MSecToHHMMSS(mCurrentProgram.getMeta().getDuration()));
		// The timeline fills in later, when SGContents delivers the channel content.
		fillTimeLine();
		_indicatorTime.setText("00:00:00");
		_seekIndicator.setVisibility(View.GONE);
		_description.setText(mCurrentProgram.getMeta().getDescription());
	}
}
