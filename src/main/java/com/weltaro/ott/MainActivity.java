/*
 * Runs channel playback on mobile: it lays out the player views, turns off update checks, adaptive
 * HLS and both ad paths, and opens a channel-list fragment as soon as playback starts. The channel
 * list and the gesture listener take turns: while the list is shown, mGestureListener is null, so
 * touches go to the default handler, and hiding the list creates a new listener. Opening a
 * channel, pressing back while the list is open, and onStop all hide the list, and onStop also
 * reports the session end off the main thread.
 */
package com.weltaro.ott;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.weltaro.ott.data.singleton.SGChannels;
import com.weltaro.ott.fragment.MobileChannelListFragment;
import com.weltaro.ott.gesture.ChannelControlGestureListener;
import com.weltaro.ott.gesture.GestureListener;
import com.weltaro.ott.netapi.ApiRequest;
import com.weltaro.ott.netapi.NetSpeedDetector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MainActivity extends ChannelPlayActivity implements GestureListener.IROGestureCallback {
	private GestureListener mGestureListener;
	
	/**
	 * Tracks whether the list is showing so onBackPressed can close it instead of leaving the
	 * activity.
	 */
	private boolean mChannelListOpened = false;
	
	@Override
	protected boolean isUsingAdaptiveHLS() {
		return false;
	}

	@Override
	protected String getUpdateURL() {
		return null;
	}

	@Override
	protected void checkUpdate() {
		//do nothing
	}

	@Override
	void initViews() {
		setContentView(R.layout.main);
		
		// The listener is created before any list is shown, so gestures work until start() opens
		// the list.
		mGestureListener = new ChannelControlGestureListener(this, this);
		
		_video = (VideoView)findViewById(R.id.video);
		_adPlayer = (VideoView) findViewById(R.id.ad_player);
		_chPopup = (LinearLayout)findViewById(R.id.ch_popup);
		_chno = (TextView)findViewById(R.id.chno);
		_programName = (TextView)findViewById(R.id.program_name);
		_log = (TextView)findViewById(R.id.log);
		_speed = (TextView)findViewById(R.id.speed);
		_loading = (ImageView)findViewById(R.id.loading);
	}

	@Override
	protected void start() {
		// Passing null requests the channel numbers without a callback.
		SGChannels.requestChannelNoList(null);

		mSpeedDetector = new NetSpeedDetector(this).start();
		
		long lastPlayed = preference().getLong(LAST_AD_PLAYED, 0);
		long time = System.currentTimeMillis() - lastPlayed;
		// Minutes and leftover seconds come from the same millisecond gap, e.g. 125000 ms gives 2
		// minutes and 125 - 120 = 5 seconds, shown as Δ2'5".
		appendLog(String.format("Last ad played at %s (\u0394%d'%d\")", 
							new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date(lastPlayed)),
							TimeUnit.MILLISECONDS.toMinutes(time),
							TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))));
		
		activatePlayer();
		
		showChannelList();
	}
	
	@Override
	public void openChannel(String chno, String programId, boolean fromAppResume) {
		hideChannelList();
		super.openChannel(chno, programId, fromAppResume);
	}
	
	@Override
	protected void playPreloadAd() {
		//Avoid play ads in mobile
	}
	
	@Override
	protected void playAd(String lastPlayedAdVASTUrl, int seekTo) {
		//Avoid play ads in mobile
	}
	
	/**
	 * Always replaces the fragment rather than reusing it, and passes the current channel number
	 * plus the playing program's id when there is one.
	 */
	protected void showChannelList() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		//Remove old ChannelListFragment
		if (mChannelListFragment != null) {
			ft.remove(mChannelListFragment).commit();
			mChannelListFragment = null;
			// A committed transaction cannot be committed again, so the add needs a fresh one.
			ft = getSupportFragmentManager().beginTransaction();
		}
		
		Bundle args = new Bundle();
		args.putString("chno", mCurrentChannelNo);
		if (mCurrentProgram != null) {
			args.putString("programId", mCurrentProgram.getId());
		}
		
		mChannelListFragment = (MobileChannelListFragment)
				Fragment.instantiate(
						this, 
						MobileChannelListFragment.class.getName(),
						args);
		ft.add(R.id.fragmentContainer, mChannelListFragment);
		ft.commit();

		// Dropping the listener sends touches to super.onTouchEvent while the list is open.
		mGestureListener = null;
		
		mChannelListOpened = true;
	}
	
	protected void hideChannelList() {
		if (mChannelListFragment != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Before API 28, onStop comes here after the state is saved.
			ft.remove(mChannelListFragment).commitAllowingStateLoss();
			mChannelListFragment = null;
		}
		
		mChannelListOpened = false;
		
		// A new listener is built on every hide, including the hide from onStop.
		mGestureListener = new ChannelControlGestureListener(this, this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The listener is not tied to a view, so null stands in for the view argument.
		return mGestureListener != null ? mGestureListener.onTouch(null, event) : super.onTouchEvent(event);
	}

	@Override
	public void onGestureDone(String gestureString) {
        // An empty gesture string reopens the channel list.
        if (gestureString.equals(""))
        	showChannelList();
        else if (
    		gestureString.equals("D") || gestureString.equals("U") 
    		|| gestureString.equals("L") || gestureString.equals("R")
    		|| gestureString.equals("DR"))
        	;
        else if (gestureString.equals("UL")) 
        	;
	}

	@Override
	public void onGestureCancel() {
		//do nothing
	}
	
	@Override
	public void onBackPressed() {
		if (mChannelListOpened) {
			hideChannelList();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStop() {
		// The list is removed before super.onStop runs.
		hideChannelList();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on its own thread because it is a network call; with no stored pass code an
				// empty string is sent.
				new ApiRequest().sendSessionEnd(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("passCode", ""));
			}
		}).start();
		
		super.onStop();
	}
}
