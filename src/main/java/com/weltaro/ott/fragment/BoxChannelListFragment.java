/*
 * Shows the channel list with a row of program cards beside the selected channel. Selecting a
 * channel moves the row level with that list item and loads its programs. The row is rebuilt with
 * one view per program, and a window of PROGRAM_LIST_NUMBER views is laid out as RelativeLayout
 * RIGHT_OF chains between the prev and more arrows. prevProgram and nextProgram shift a cursor
 * through that window, sliding it one card at a time and restyling the focused card.
 * mProgramCursor, mProgramListLeftEdge and mProgramViews are shared by every row method and are
 * reset together on each load.
 */
package com.weltaro.ott.fragment;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.weltaro.ott.BitmapLruCache;
import com.weltaro.ott.CLog;
import com.weltaro.ott.CNetworkImageView;
import com.weltaro.ott.ChannelPlayActivity;
import com.weltaro.ott.R;
import com.weltaro.ott.data.CChannel;
import com.weltaro.ott.data.CChannelContent;
import com.weltaro.ott.data.CProgram;
import com.weltaro.ott.data.CSchedule;
import com.weltaro.ott.data.singleton.SGChannels;
import com.weltaro.ott.data.singleton.SGContents;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The row's window is the cards from mProgramListLeftEdge up to PROGRAM_LIST_NUMBER cards on, and
 * moveProgramCursor keeps mProgramCursor inside that window.
 */
public class BoxChannelListFragment extends ChannelListFragment {

	/**
	 * Index into mProgramViews of the focused card; each load resets it to 0 before it searches
	 * for the current program.
	 */
	private int mProgramCursor = 0;
	/**
	 * Index into mProgramViews of the leftmost card laid out in the row.
	 */
	private int mProgramListLeftEdge = 0;
	/**
	 * The channel whose programs the row holds, and the count of program loads, so only the
	 * latest load's answer fills the row.
	 */
	private String mProgramsChno;
	private int mProgramLoads = 0;
	
	/**
	 * One inflated card per program, in the order of the channel's program list, whether or not
	 * the card is attached to the row at the moment.
	 */
	private ArrayList<View> mProgramViews = new ArrayList<View>();

	/**
	 * How many cards the row lays out at once.
	 */
	private final static int PROGRAM_LIST_NUMBER = 4;
	
    ImageLoader imageLoader;
    private RequestQueue mRequestQueue;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// With a null root, the layout's own root layout attributes are not applied against a
    	// container.
    	return inflater.inflate(R.layout.channel_list, null, false);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		// The thumbnail loader is built here, before any view exists, because loadPrograms passes
		// it to every card.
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
    public void onLoadFinished(Loader<List<CChannel>> loader, List<CChannel> data) {
    	super.onLoadFinished(loader, data);
    	
    	// Becomes the position of the channel whose number matches the "chno" argument, or stays
    	// -1 when none matches.
    	int moveTo = -1;
    	String chno = getArguments().getString("chno"); 
    	for (CChannel ch : data) {
    		if (ch.getNo().equals(chno)) { 
    			moveTo = data.indexOf(ch);
    		}
    	}
    	    	
    	// Each selection drops any pending content listener from an earlier load, lines the
    	// program row up with the chosen item, and loads that channel's programs.
    	getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				SGContents.removeOnContentChangeListener(mContentChangeListener);
				setProgramsPosition(view);
				loadPrograms(mChannels.get(position).getNo());
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}    		
    	});
    	
    	if (moveTo >= 0) {
    		setSelection(moveTo);
    	}
    	// In touch mode the list keeps no selected item, so getSelectedItemPosition is -1 and the
    	// check in loadPrograms lets this direct load through.
    	if (getView().isInTouchMode()) {
    		loadPrograms(chno);
    	}
    	getListView().requestFocus();
    }
    
    /**
     * Asks for a neighbouring channel's content with no callback, so nothing in the row reacts
     * when that content arrives.
     */
    private void preload(String chno) {
    	SGContents.requestContent(chno, null); // 미리 캐돌아간다.
    }
    
    @Override
    protected void loadPrograms(final String chno) {
    	// Runs only when nothing is selected or when chno is the selected channel, so a load for a
    	// channel the user has already moved away from does nothing.
    	int pos = getListView().getSelectedItemPosition();
    	if (pos < 0 || chno.equals(mChannels.get(pos).getNo())) {    		
    		
    		final RelativeLayout plist = (RelativeLayout) getView().findViewById(R.id.program_list);
        	
    		// Empties the row but keeps the prev and more arrows, since the first card and
    		// handleArrows attach to them by id.
    		View prev = plist.findViewById(R.id.prev);
        	View more = plist.findViewById(R.id.more);
        	plist.removeAllViews();
        	plist.addView(prev);
        	plist.addView(more);
        	
        	// The shared row state is reset before the answer arrives. Until then mProgramViews is
        	// empty, so prevProgram and nextProgram fail their bounds check and return.
        	mProgramViews.clear();
        	mProgramCursor = 0;
        	mProgramListLeftEdge = 0;
        	mProgramsChno = chno;
        	final int load = ++mProgramLoads;
        	
        	SGContents.requestContent(chno, new SGContents.CBContentRequest()  {
				@Override
				public void execute(final CChannelContent content) {
					// Registers before the row is built, so a later change to the argument
					// channel's content rebuilds the row through mContentChangeListener.
					SGContents.addOnContentChangeListener(mContentChangeListener);
    	        	SGChannels.requestChannelNoList(new SGChannels.CBChannelNoListRequest() {							
						@Override
						public void execute(ArrayList<String> channelNoList) {
							// The list may have been closed, or another load started, while the
							// programs were on their way.
							if (!isAdded() || load != mProgramLoads)
								return;
							// Warms up the channels just before and after chno in channel-number
							// order; at either end only one neighbour exists.
							int idx = channelNoList.indexOf(chno);
							if (idx >= 1) {
								preload(channelNoList.get(idx - 1));
							}
							if (idx < channelNoList.size() - 1) {
								preload(channelNoList.get(idx + 1));
							}
			            	// Formats each card's schedule as start~end in 24-hour time, for
			            	// example 09:00~10:30.
			            	SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
			            	
			            	// Puts the cursor on the program named by the "programId" argument; if
			            	// no program matches, the cursor stays at 0.
			            	String currentProgramId = getArguments().getString("programId");
			            	List<CProgram> programs = content.getPrograms();
			            	// With no programs the row is left empty and its arrows are not
			            	// touched.
			            	if (programs.size() == 0) {
			            		return;
			            	}
			            	
			            	int j = 0;
			            	for (j = 0; j < programs.size(); j++) {
			            		if (programs.get(j).getId().equals(currentProgramId)) {
			            			mProgramCursor = j;
			            			break;
			            		}
			            	}
			            	
			            	for (CProgram v : programs)	{
			            		// Inflating against plist without attaching gives the card the
			            		// RelativeLayout.LayoutParams that the layout steps below cast to.
			            		View p = getLayoutInflater(null).inflate(R.layout.li_program, plist, false);
			            		CNetworkImageView img = (CNetworkImageView) p.findViewById(R.id.thumbnail);
			            		((AnimationDrawable) img.getDrawable()).start(); // loading...
			            		img.setImageUrl(v.getThumbnailUrl(), imageLoader);
			            		
			            		// The time text comes from the program's schedule entry in the
			            		// same content.
			            		CSchedule sch = content.getScheduleByProgramId(v.getId());
			            		((TextView) p.findViewById(R.id.pl_time)).setText(
			            				fmt.format(sch.getStartDate().getTime()) + "~" + fmt.format(sch.getEndDate().getTime()));
			            		((TextView) p.findViewById(R.id.pl_title)).setText(v.getTitle());
			            		p.setId(68 + mProgramViews.size()); // for relative layout positioning

			            		mProgramViews.add(p);
			            	}
			            	
			            	// mProgramCursor 기준으로 PROGRAM_LIST_NUMBER보여주되 오른쪽으로 붙인다. 
			            	mProgramListLeftEdge = mProgramCursor - PROGRAM_LIST_NUMBER + 1; // right most
			            	// For example, 10 programs with the current one at index 6 give an
			            	// edge of 6 - 4 + 1 = 3, which shows cards 3 to 6 with the cursor
			            	// rightmost. At index 1 the edge would be -2, which becomes 0 and
			            	// shows cards 0 to 3.
			            	if (mProgramListLeftEdge < 0) {
			            		mProgramListLeftEdge = 0;
			            	}			            	
			            	
			            	// Chains the window's cards left to right. The first card sits right
			            	// of the prev arrow, and each later card sits right of the one before
			            	// it, using the ids set above. Fewer than four programs give a shorter
			            	// chain.
			            	for (j = mProgramListLeftEdge; j < mProgramListLeftEdge + PROGRAM_LIST_NUMBER && j < programs.size(); j++) {
				            	View v = mProgramViews.get(j);
			            		RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) v.getLayoutParams();
			            		if (j == mProgramListLeftEdge) {
			            			par.addRule(RelativeLayout.RIGHT_OF, R.id.prev);
			            		} else {
				            		par.addRule(RelativeLayout.RIGHT_OF, mProgramViews.get(j - 1).getId());		            			
			            		}
			            		// A view can have only one parent, so any earlier parent is
			            		// dropped first.
			            		if (v.getParent() != null) {
			            			((ViewGroup) v.getParent()).removeView(v);
			            		}
			            		plist.addView(v, par);
			            	}

			            	// Arrow visibility depends on the edge and the card count just set.
			            	handleArrows(plist);
			            	
			            	if (programs.size() > 0) {
			            		showFocus();
			            	}
						}
    	        	});
				}			
        	});    		
    	}
    }
    
    /**
     * Sets the program row's top margin to the selected item's top, so the row sits level with
     * that list item. The side margins are kept and the bottom margin is set to 0.
     */
    private void setProgramsPosition(View view) {
    	ViewGroup plist = (ViewGroup) getView().findViewById(R.id.program_list);

    	int offset = view.getTop();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) plist.getLayoutParams();
    	params.setMargins(params.leftMargin, offset, params.rightMargin, 0);
    	plist.setLayoutParams(params);    	
    }
    
    public void prevProgram() {
    	moveProgramCursor(-1);
    }
    
    public void nextProgram() {
    	moveProgramCursor(+1);
    }
    
    /**
     * Moves the focus by one card. When the focus leaves the window, the window slides one card
     * that way: the card at the far end is detached and the new card is chained in. A move past
     * either end of mProgramViews is ignored.
     */
    private void moveProgramCursor(int delta) {
    	RelativeLayout list = (RelativeLayout) getView().findViewById(R.id.program_list);
    	if (mProgramCursor + delta < 0 || mProgramCursor + delta >= mProgramViews.size()) {
    		return;
    	}
    	
    	// The old card is unstyled before the cursor changes, because hideFocus reads
    	// mProgramCursor.
    	hideFocus();
    	mProgramCursor += delta;
    	
    	// Example: with edge 3 and cursor 3, moving back gives cursor 2. The edge drops to 2, card
    	// 6 is detached, card 2 is placed right of prev, and card 3 is re-chained right of card 2.
    	if (mProgramCursor < mProgramListLeftEdge) {
    		mProgramListLeftEdge--;

    		// Right most 1개 제거
    		View toRemove = mProgramViews.get(mProgramListLeftEdge + PROGRAM_LIST_NUMBER);
    		if (toRemove.getParent() != null) {
    			list.removeView(toRemove);
    		}
    		    		
    		// add to front
    		View v = mProgramViews.get(mProgramCursor);
    		RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) v.getLayoutParams();
    		par.addRule(RelativeLayout.RIGHT_OF, R.id.prev);
    		// Index 0 only sets the child order; the card's position comes from its RIGHT_OF rule.
    		list.addView(v, 0, par);
    		
    		// add to front + 1 replace parameter
    		View v2 = mProgramViews.get(mProgramCursor + 1);
    		RelativeLayout.LayoutParams par2 = (RelativeLayout.LayoutParams) v2.getLayoutParams();
    		par2.removeRule(RelativeLayout.RIGHT_OF);
    		par2.addRule(RelativeLayout.RIGHT_OF, v.getId());
    		v2.setLayoutParams(par2);
    	} else if (mProgramCursor > (mProgramListLeftEdge + PROGRAM_LIST_NUMBER - 1)) {
    		// remove left most 1
    		list.removeView(mProgramViews.get(mProgramListLeftEdge));
    		// Example: with edge 3 and cursor 6, moving on gives cursor 7. Card 3 is detached, the
    		// edge becomes 4, card 4 is chained to prev, and card 7 is attached right of card 6.
    		mProgramListLeftEdge++;
    		
    		// first one, replace parameter
    		View v = mProgramViews.get(mProgramListLeftEdge);
    		RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) v.getLayoutParams();
    		par.addRule(RelativeLayout.RIGHT_OF, R.id.prev);
    		v.setLayoutParams(par);
    		
    		// add to list again
    		if (mProgramCursor < mProgramViews.size()) {
	    		View v2 = mProgramViews.get(mProgramCursor);
	    		RelativeLayout.LayoutParams par2 = (RelativeLayout.LayoutParams) v2.getLayoutParams();
	    		par2.removeRule(RelativeLayout.RIGHT_OF);
	    		par2.addRule(RelativeLayout.RIGHT_OF, mProgramViews.get(mProgramCursor - 1).getId());
	    		list.addView(v2, par2);    		
    		}
    	}
    	// The new cursor card is restyled only after the window has settled.
    	handleArrows(list);
    	showFocus();
    }
    
    /**
     * Enlarges the cursor's card to the focused dimensions and brings it to the front so it draws
     * over its neighbours. Its right margin is the side margin minus the right padding.
     */
    private void showFocus() {
		View v = mProgramViews.get(mProgramCursor);
		v.setBackgroundResource(R.drawable.plist_bg_focused);
		v.setPadding(0, getResources().getDimensionPixelSize(R.dimen.plist_padding_top_focused), 
				getResources().getDimensionPixelSize(R.dimen.plist_padding_right_focused), 0);

		RelativeLayout.LayoutParams nowParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

		nowParams.width = getResources().getDimensionPixelSize(R.dimen.plist_width_focused);
		nowParams.height = getResources().getDimensionPixelSize(R.dimen.plist_height_focused);	
		nowParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.plist_margin_side_focused);
		nowParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.plist_margin_side_focused)
				- getResources().getDimensionPixelSize(R.dimen.plist_padding_right_focused);
		nowParams.topMargin = 0;
		v.setLayoutParams(nowParams);

		
		View img = v.findViewById(R.id.thumbnail);
		LinearLayout.LayoutParams imgPar = (LinearLayout.LayoutParams) img.getLayoutParams();
		imgPar.width = getResources().getDimensionPixelSize(R.dimen.plist_img_width_focused);
		imgPar.height = getResources().getDimensionPixelSize(R.dimen.plist_img_height_focused);
		imgPar.leftMargin = getResources().getDimensionPixelSize(R.dimen.plist_img_margin_left_focused);
		img.setLayoutParams(imgPar);

		v.bringToFront();
		((TextView) v.findViewById(R.id.pl_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.plist_font_size_focused));
		((TextView) v.findViewById(R.id.pl_time)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.plist_font_size_focused));
    }
    
    /**
     * Returns the cursor's card to the unfocused size, margins and text size, on a translucent
     * black background with alpha 160 of 255.
     */
    private void hideFocus() {
		View v = mProgramViews.get(mProgramCursor);
		v.setBackgroundColor(Color.argb(160, 0, 0, 0));
				
		v.setPadding(0, 0, 0, 0);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
		params.width = getResources().getDimensionPixelSize(R.dimen.plist_width_unfocused);
		params.height = getResources().getDimensionPixelSize(R.dimen.plist_height_unfocused);	
		params.leftMargin = getResources().getDimensionPixelSize(R.dimen.plist_margin);
		params.rightMargin = getResources().getDimensionPixelSize(R.dimen.plist_margin);
		params.topMargin = getResources().getDimensionPixelSize(R.dimen.plist_margin_top_unfocused);
		v.setLayoutParams(params);
		
		CLog.d("" + v.getLayoutParams().width + "x" + v.getLayoutParams().height);
		
		View img = v.findViewById(R.id.thumbnail);
		LinearLayout.LayoutParams imgPar = (LinearLayout.LayoutParams) img.getLayoutParams();
		imgPar.width = getResources().getDimensionPixelSize(R.dimen.plist_img_width_unfocused);
		imgPar.height = getResources().getDimensionPixelSize(R.dimen.plist_img_height_unfocused);
		imgPar.leftMargin = 0;
		img.setLayoutParams(imgPar);
		
		((TextView) v.findViewById(R.id.pl_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.plist_font_size_unfocused));
		((TextView) v.findViewById(R.id.pl_time)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.plist_font_size_unfocused));
		
		CLog.d("" + v.getLayoutParams().width + "x" + v.getLayoutParams().height);
    }
    
    /**
     * Shows prev when cards lie left of the window and more when cards lie right of it, pinning
     * more to the right of the window's last card. For example, edge 3 with 10 cards shows both
     * arrows, with more after card 6.
     */
    private void handleArrows(RelativeLayout plist) {
    	View prev = plist.findViewById(R.id.prev);
    	if (mProgramListLeftEdge > 0) {
    		prev.setVisibility(View.VISIBLE);
    	} else {
    		prev.setVisibility(View.INVISIBLE);
    	}
    	
    	View more = plist.findViewById(R.id.more);
    	if (mProgramListLeftEdge + PROGRAM_LIST_NUMBER < mProgramViews.size()) {
    		more.setVisibility(View.VISIBLE);
    		RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) more.getLayoutParams();
    		par.addRule(RelativeLayout.RIGHT_OF, mProgramViews.get(mProgramListLeftEdge + PROGRAM_LIST_NUMBER - 1).getId());
    	} else {
    		more.setVisibility(View.INVISIBLE);
    	}
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// The position indexes mChannels, since the base class built the adapter rows from that
    	// list in order.
    	final CChannel ch = mChannels.get(position);
    	final String chno = ch.getNo();
    	SGContents.requestContent(chno, new SGContents.CBContentRequest() {
    		@Override
    		public void execute(final CChannelContent content) {
    			// A null content makes the click do nothing, as does a channel with no programs.
    			if (content != null) {
    				// sync with the list below
    				List<CProgram> videos = content.getPrograms();
    				if (videos.size() == 0) {
    					return;
    				} 
    				
    				// Opens the program under the cursor when the row holds the clicked channel's
    				// programs; another channel opens at its program on air.
    				final String videoId = chno.equals(mProgramsChno) ? videos.get(mProgramCursor).getId() : null;
    				((ChannelPlayActivity) getActivity()).openChannel(chno, videoId, false);
    				// Drops any pending listener before reloading, as a selection does.
    				SGContents.removeOnContentChangeListener(mContentChangeListener);
    				loadPrograms(chno); // program view
    			}
    		}
    	});
    }
}
