/*
 * A remote-controlled channel player screen built on ChannelPlayActivity, with the key handling
 * and overlay screens a set-top box needs. onKeyDown hands every key to the current Control
 * object, and each Control subclass stands for one screen state: plain video, an ad, the channel
 * list, program info or the main menu. Opening an overlay installs its control with changeControl,
 * and closing the overlay hands keys back with revertControl, which keeps only one earlier
 * control. Ads are read from a VAST URL on a background task, and the first media file plays in a
 * second VideoView while the content is paused or not yet started. Ending an ad, by completion,
 * error or skip key, records LAST_AD_PLAYED and hands the keys and the playback back.
 */
package com.weltaro.ott;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.weltaro.ott.data.singleton.SGChannels;
import com.weltaro.ott.data.singleton.SGContents;
import com.weltaro.ott.fragment.BoxChannelListFragment;
import com.weltaro.ott.fragment.MainMenuFragment;
import com.weltaro.ott.fragment.ProgramInfoFragment;
import com.weltaro.ott.netapi.ApiRequest;
import com.weltaro.ott.vast.VASTParser;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BoxChannelPlayActivity extends ChannelPlayActivity {
	/**
	 * The address getUpdateURL hands to the base class.
	 */
	public static String UPDATE_URL = "https://downloads.example/latestBoxAPKURL.txt?dl=1&token_hash=YOUR_TOKEN_HASH";

	/**
	 * Key handling while the channel list overlay is open; left and right step through programs in
	 * that fragment.
	 */
	public class ChannelListOpenedControl extends Control {

		@Override
		public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
			boolean consumed = false;

			// The fragment is looked up in channel_list_frame on each key, so this control relies
			// on showChannelList having added it there.
			BoxChannelListFragment fragment = 
					(BoxChannelListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.channel_list_frame);
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				fragment.prevProgram();
				consumed = true;
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				fragment.nextProgram();
				consumed = true;
				break;
			}

			return consumed;
		}

	}

	/**
	 * mControl receives every key from onKeyDown; mLastControl is a single slot that revertControl
	 * restores and then clears.
	 */
	protected Control mControl, mLastControl;
	/**
	 * Default control while content plays: digits, up/down and OK switch channels, left/right
	 * opens the list, and the media keys drive _video.
	 */
	public class VideoPlayingControl extends Control {
		/**
		 * Looks the typed digits up in the channel-number list, which arrives through a callback,
		 * and either opens that channel or shows an alert naming the number.
		 */
		protected void fireChannelSwitchByNumbers() {
			SGChannels.requestChannelNoList(new SGChannels.CBChannelNoListRequest() {

				@Override
				public void execute(ArrayList<String> channelNos) {
					// A second switch fired on the same digits finds them already used and cleared.
					if (mSwitchToChannelNo.length() == 0)
						return;
					// Parsing and reformatting drops a leading zero, so typing "0" then "7" looks
					// up "7".
					String switchTo = String.valueOf(Integer.parseInt(mSwitchToChannelNo));
					mSwitchToChannelNo = "";
					_chPopup.setVisibility(View.INVISIBLE);

					// Matching is by string, so the typed number must equal a listed number once
					// its leading zeros are dropped.
					if (channelNos.indexOf(switchTo) >= 0) {
						openChannel(switchTo, null, false);
					} else {
						// The alert names the missing number and has only an OK button; the typed
						// digits have already been cleared, so input starts afresh.
						new AlertDialog.Builder(BoxChannelPlayActivity.this)
						.setMessage("查無頻道 #"+switchTo+"！")
						.setPositiveButton(android.R.string.ok, null)
						        .create().show();
					}
				}
			});
		}

		// returns false to indicate need pass to Android.
		@Override
		public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
			boolean consumed = false;
			switch (keyCode) {
			case KeyEvent.KEYCODE_0:
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_3:
			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_9:
				consumed = true;
				// Each new digit cancels the pending timeout, so the delay always counts from the
				// last key pressed.
				if (mChnoInputTimer != null) {
					mChnoInputTimer.cancel();
					mChnoInputTimer = null;
				}
				// KEYCODE_0 to KEYCODE_9 are consecutive, so subtracting KEYCODE_0 gives the
				// digit; e.g. KEYCODE_7 minus KEYCODE_0 is 7.
				mSwitchToChannelNo += String.valueOf(keyCode - KeyEvent.KEYCODE_0);
				showChInfo();

				// Two digits switch at once; one digit waits for INPUT_CHNO_DELAY. Pressing "1"
				// then "2" in time cancels the timer and fires "12". Pressing "5" and waiting
				// fires "5" when the timer ends.
				if (mSwitchToChannelNo.length() == 2) {
					if (mChnoInputTimer != null) {
						mChnoInputTimer.cancel();
						mChnoInputTimer = null;
					}
					
					fireChannelSwitchByNumbers();
				} else {
					mChnoInputTimer = new Timer();
					mChnoInputTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							// The TimerTask runs on the Timer's own thread, so the switch is
							// posted back to the UI thread, which owns the views it touches.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									fireChannelSwitchByNumbers();
								}
							});

						}

					}, INPUT_CHNO_DELAY);
				}
				break;

			case KeyEvent.KEYCODE_DPAD_UP:
				consumed = true;
				// switch to +1 channel
				SGChannels.requestChannelNoList(new SGChannels.CBChannelNoListRequest() {
					@Override
					public void execute(ArrayList<String> channelNoList) {
						// If the current number is not in the list, indexOf gives -1, so cur + 1
						// selects the first channel.
						int cur = channelNoList.indexOf(mCurrentChannelNo);
						String newChNo;
						// Wraps from the last channel to the first.
						if (cur == channelNoList.size() - 1) {
							newChNo = channelNoList.get(0);
						} else {
							newChNo = channelNoList.get(cur + 1);
						}
						// Clears the stored ad id before a manual channel step; the ad-playing
						// control also sets it to null on clickthrough.
						preference().edit().remove(LAST_AD_ID).commit();
						openChannel(newChNo, null, false);
					}
				});
				break;
				
			case KeyEvent.KEYCODE_DPAD_DOWN:
				consumed = true;
				// switch to -1 channel
				SGChannels.requestChannelNoList(new SGChannels.CBChannelNoListRequest() {
					@Override
					public void execute(ArrayList<String> channelNoList) {
						int cur = channelNoList.indexOf(mCurrentChannelNo);
						String newChNo;
						// Wraps from the first channel to the last; an unknown current number (-1)
						// also goes to the last.
						if (cur <= 0) {
							newChNo = channelNoList.get(channelNoList.size() - 1);
						} else {
							newChNo = channelNoList.get(cur - 1);
						}
						preference().edit().remove(LAST_AD_ID).commit();
						openChannel(newChNo, null, false);
					}
				});
				break;
				
				
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				consumed = true;
				showChannelList();
				break;

			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				consumed = true;
				// With mDummyEventFlag set, OK opens DummyImageActivity with "no" = 10 instead of
				// program info or a channel switch.
				if(mDummyEventFlag)
				{
					consumed = true;
					Intent openPage = new Intent(BoxChannelPlayActivity.this, DummyImageActivity.class);
					openPage.putExtra("no",10);
					startActivity(openPage);					
				}
				else{
					// OK with digits pending skips the rest of the timeout and switches at once;
					// with none pending it opens program info.
					if (mSwitchToChannelNo.length() == 0) {
						showProgramInfo();
					} else {

						if (mChnoInputTimer != null) {
							mChnoInputTimer.cancel();
							mChnoInputTimer = null;
						}
						fireChannelSwitchByNumbers();
					}
				}
				break;
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_F5:
				consumed = true;
				showMainMenu();
				break;
			// Toggles play and pause, so either of the two play keys acts as play/pause.
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: 
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				if (_video.isPlaying()) {
					_video.pause();
				} else {
					_video.start();
				}
				consumed = true;
				break;
				
			// Seeks are in milliseconds, so each press moves 10 seconds forward (or back, for
			// rewind).
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				_video.seekTo(_video.getCurrentPosition() + 10000);
				// When already paused, the start followed by an immediate pause leaves the video
				// paused at the new position.
				if (!_video.isPlaying()) {
					_video.start();
					_video.pause();
				}
				consumed = true;
				break;
				
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				_video.seekTo(_video.getCurrentPosition() - 10000);
				if (!_video.isPlaying()) {
					_video.start();
					_video.pause();
				}
				consumed = true;
				break;
				
			case KeyEvent.KEYCODE_F2:
			case KeyEvent.KEYCODE_PROG_BLUE:
				consumed = true;
				// Toggles the on-screen log; GONE counts as hidden, so the log becomes visible.
				switch (_log.getVisibility()) {
				case View.INVISIBLE:
				case View.GONE:
					_log.setVisibility(View.VISIBLE);
					break;
				case View.VISIBLE:
					_log.setVisibility(View.INVISIBLE);
					break;
				}
				break;
				
			// Marks the channel and content data expired; consumed stays false, so the key also
			// reaches super.onKeyDown.
			case KeyEvent.KEYCODE_F3:
			case KeyEvent.KEYCODE_PROG_YELLOW:
				appendLog("Data force expired");
				SGChannels.forceExpire();
				SGContents.forceExpire();
				break;
			}

			return consumed;
		}

	}

	/**
	 * Key handling while an ad plays: OK is a clickthrough, the red key skips the ad, and the blue
	 * key toggles the log.
	 */
	public class AdPlayingControl extends Control {

		@Override
		public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
			boolean consumed = false;

			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Marks the clickthrough and records the ad as played now, with LAST_AD_ID set to
				// null.
				mClickThroughFlag.raise();
				preference().edit().
				putLong(LAST_AD_PLAYED, System.currentTimeMillis()).
				putString(LAST_AD_ID, null).
				commit();
				// Saves the content position as the resume point for the current program, so the
				// content can continue from there after the clickthrough page.
				if (mCurrentProgram != null) {
					mDbHelper.setVideoResumePoint(mCurrentProgram.getId(),  _video.getCurrentPosition());
				}
				
				appendLog("Clickthrough, video paused at " + _video.getCurrentPosition());
				// Stops the ad before the clickthrough opens DummyImageActivity with "no" = 9.
				_adPlayer.stopPlayback();
				_adPlayer.setVisibility(View.INVISIBLE);
				
				consumed = true;
				Intent openPage = new Intent(BoxChannelPlayActivity.this,
						DummyImageActivity.class);
				openPage.putExtra("no", 9);
				startActivity(openPage);
				
				break;
				
				
			// Skip: records the ad as played now, so the skipped ad counts the same as one watched
			// to the end.
			case KeyEvent.KEYCODE_F1:
			case KeyEvent.KEYCODE_PROG_RED:
				consumed = true;
				mClickThroughFlag.raise();
				preference().edit().putLong(LAST_AD_PLAYED, System.currentTimeMillis()).commit();
				// A preload ad may come before any program is open, so activatePlayer opens or
				// relaunches the content instead.
				if (mPlayingPreloadAd) {
					activatePlayer();
				} else {
					playVideo(-1);
				}
				showChInfo();
				// Hands keys back only if the ad control is still current; see revertControl.
				revertControl(AdPlayingControl.class);
				break;
				
			case KeyEvent.KEYCODE_F2:
			case KeyEvent.KEYCODE_PROG_BLUE:
				consumed = true;
				switch (_log.getVisibility()) {
				case View.INVISIBLE:
				case View.GONE:
					_log.setVisibility(View.VISIBLE);
					break;
				case View.VISIBLE:
					_log.setVisibility(View.INVISIBLE);
					break;
				}
				break;
			}

			return consumed;
		}

	}

	/**
	 * Key handling while the main menu is shown; arrow keys go to MainMenuFragment.
	 */
	public class MainMenuControl extends Control {

		@Override
		public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
			boolean consumed = false;

			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				mMainMenuFragment.onUpPressed();
				consumed = true;
				break;
				
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				consumed = true;
				// The fragment acts on OK first; the menu is then removed and its control
				// reverted.
				mMainMenuFragment.onOKPressed();
				hideMainMenu();
				break;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				mMainMenuFragment.onDownPressed();
				consumed = true;
				break;
				
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_F5:
				consumed = true;
				hideMainMenu();
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				mMainMenuFragment.onLeftPressed();
				consumed = true;
				break;
				
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				mMainMenuFragment.onRightPressed();
				consumed = true;
				break;
			}

			return consumed;
		}

	}

	/**
	 * Key handling while program info is shown: arrows and OK go to ProgramInfoFragment, and Back
	 * is handled in onBackPressed.
	 */
	public class ProgramInfoOpenedControl extends Control {

		@Override
		public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
			boolean consumed = false;

			ProgramInfoFragment frag = 
					(ProgramInfoFragment) getSupportFragmentManager()
					.findFragmentById(R.id.program_info_frame);
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				frag.onLeftPressed();
				consumed = true;
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				frag.onRightPressed();
				consumed = true;
				break;

			case KeyEvent.KEYCODE_DPAD_UP:
				consumed = true;
				frag.onUpPressed();
				break;

			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				consumed = true;
				frag.onOKPressed();
				break;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				frag.onDownPressed();
				consumed = true;
				break;
			}

			return consumed;
		}

	}

	/**
	 * Base of the per-screen key handlers; exactly one instance sits in mControl at a time.
	 */
	public abstract class Control {
		// returns true to consume the event, false to pass it to subview / subactivity.
		public abstract boolean dispatchKeyEvent(int keyCode, KeyEvent event);
	}

	/**
	 * Installs the video control before any view is bound, so mControl is never null when
	 * onKeyDown runs.
	 */
	@Override
	void initViews() {
		setContentView(R.layout.activity_channel_play);
		mControl = new VideoPlayingControl();

		_video = (VideoView) findViewById(R.id.video);
		_adPlayer = (VideoView) findViewById(R.id.ad_player);
		_chPopup = (LinearLayout) findViewById(R.id.ch_popup);
		_chno = (TextView) findViewById(R.id.chno);
		_programName = (TextView) findViewById(R.id.program_name);
		_log = (TextView) findViewById(R.id.log);
		_speed = (TextView) findViewById(R.id.speed);
		_loading = (ImageView) findViewById(R.id.loading);
	}

	/**
	 * Tells the base class to use adaptive HLS streaming for this player.
	 */
	@Override
	protected boolean isUsingAdaptiveHLS() {
		return true;
	}

	@Override
	public void openChannel(String chno, String programId, boolean fromAppResume) {
		// Closes the list first so its control is reverted before the base class opens the
		// channel.
		hideChannelList();
		super.openChannel(chno, programId, fromAppResume);
	}

	/**
	 * Rebuilds the channel list fragment with the current channel number and, if a program is
	 * playing, its id.
	 */
	protected void showChannelList() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// Removes an existing fragment in its own transaction, since a committed
		// FragmentTransaction cannot be reused, then starts a new one.
		if (mChannelListFragment != null) {
			transaction.remove(mChannelListFragment).commit();
			mChannelListFragment = null;
			transaction = getSupportFragmentManager().beginTransaction();
		}

		Bundle args = new Bundle();
		args.putString("chno", mCurrentChannelNo);
		if (mCurrentProgram != null) {
			args.putString("programId", mCurrentProgram.getId());
		}
		
		mChannelListFragment = (BoxChannelListFragment) Fragment.instantiate(this, BoxChannelListFragment.class.getName(), args);
		transaction.add(R.id.channel_list_frame, mChannelListFragment);
		transaction.commit();
		changeControl(new ChannelListOpenedControl());
	}
	
	/**
	 * Rebuilds the program info fragment; the "program" argument holds the current program as
	 * JSON, or fixed placeholder text when none is playing.
	 */
	protected void showProgramInfo() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if (mProgramInfoFragment != null) {
			transaction.remove(mProgramInfoFragment).commit();
			mProgramInfoFragment = null;
			transaction = getSupportFragmentManager().beginTransaction();
		}

		Bundle args = new Bundle();
		if (mCurrentProgram != null) {
			args.putString("program", mCurrentProgram.toJSONString());
		} else {
			args.putString("program", "無節目");
		}
		args.putString("chno", mCurrentChannelNo);
		mProgramInfoFragment = (ProgramInfoFragment) Fragment.instantiate(this, ProgramInfoFragment.class.getName(), args);
		transaction.add(R.id.program_info_frame, mProgramInfoFragment);
		transaction.commit();
		changeControl(new ProgramInfoOpenedControl());
	}

	/**
	 * Shows the right_2 panel and a fresh MainMenuFragment in main_menu_frame; hideMainMenu hides
	 * right_2 and its two sub-panels again.
	 */
	protected void showMainMenu() {
		View r2 = findViewById(R.id.right_2);
		r2.setVisibility(View.VISIBLE);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if (mMainMenuFragment!= null) {
			transaction.remove(mMainMenuFragment).commit();
			mMainMenuFragment = null;
			transaction = getSupportFragmentManager().beginTransaction();
		}

		Bundle args = new Bundle();
		mMainMenuFragment = (MainMenuFragment) Fragment.instantiate(this, MainMenuFragment.class.getName(), args);
		transaction.add(R.id.main_menu_frame, mMainMenuFragment);
		transaction.commit();
		changeControl(new MainMenuControl());
	}
	
	/**
	 * Safe to call when nothing is open: the fragment step is skipped, and revertControl changes
	 * nothing unless the program-info control is current.
	 */
	protected void hideProgramInfo() {
		if (mProgramInfoFragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(mProgramInfoFragment).commitAllowingStateLoss();
			mProgramInfoFragment = null;
		}
		revertControl(ProgramInfoOpenedControl.class);
	}

	/**
	 * Hides all three right-hand panels, including right_2_a and right_2_b, which showMainMenu
	 * never shows itself.
	 */
	protected void hideMainMenu() {
		View r2 = findViewById(R.id.right_2);
		r2.setVisibility(View.INVISIBLE);
		View r2a = findViewById(R.id.right_2_a);
		r2a.setVisibility(View.INVISIBLE);
		View r2b = findViewById(R.id.right_2_b);
		r2b.setVisibility(View.INVISIBLE);
		
		if (mMainMenuFragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(mMainMenuFragment).commit();
			mMainMenuFragment = null;
		}
		revertControl(MainMenuControl.class);
	}

	/**
	 * Uses commitAllowingStateLoss because onStop and openChannel may call it after state has been
	 * saved.
	 */
	protected void hideChannelList() {
		if (mChannelListFragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(mChannelListFragment).commitAllowingStateLoss();
			mChannelListFragment = null;
		}
		revertControl(ChannelListOpenedControl.class);
	}

	/**
	 * Leaves the screen with no list or info fragment and with the video control current when the
	 * activity stops.
	 */
	@Override
	protected void onStop() {
		// Before Android 9 the state is saved before onStop, so these removals allow state loss.
		hideChannelList();
		hideProgramInfo();
		changeControl(new VideoPlayingControl());
		super.onStop();
	}

	/**
	 * Back closes whichever overlay owns the keys; only from plain video or an ad does it reach
	 * the default handling.
	 */
	@Override
	public void onBackPressed() {
		if (mControl instanceof ChannelListOpenedControl){
			hideChannelList();
		} else if (mControl instanceof ProgramInfoOpenedControl) {
			hideProgramInfo();
		} else if (mControl instanceof MainMenuControl) {
			hideMainMenu();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Parses the VAST document at vastUrl off the UI thread, then plays its first media file over
	 * the paused content; contentSeekTo is where playVideo restarts the content if the ad fails.
	 */
	@Override
	protected void playAd(final String vastUrl, final int contentSeekTo) {
		appendLog("Play ad@"+vastUrl);
		// Key control switches to ads before parsing; if no media file is found, the content plays
		// on and gets its keys back.
		changeControl(new AdPlayingControl());
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return VASTParser.getFirstMediaFile(vastUrl);
			}

			@Override
			protected void onPostExecute(String adUrl) {
				// A null media URL means there is no playable ad, so only the ad control is
				// reverted.
				if (adUrl != null) {
					_adPlayer.setVisibility(View.VISIBLE);
					_video.pause();
					showChInfo();
					appendLog("Video paused by ad"); 
					_video.setY(3000); // move the content video off screen while the ad plays
					
					_adPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						
						@Override
						public void onPrepared(MediaPlayer mp) {
							_loading.setVisibility(View.GONE);
							mp.start();
						}
					});
					
					// On completion the content resumes from where it was paused, and keys return
					// to the previous control.
					_adPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							preference().edit().putLong(LAST_AD_PLAYED, System.currentTimeMillis()).commit();
							resumeVideo();
							showChInfo();
							revertControl(AdPlayingControl.class);
							
						}
					});
					
					// On error the content is replayed from contentSeekTo. Returning true marks
					// the error handled, so MediaPlayer does not also call the completion
					// listener.
					_adPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							preference().edit().putLong(LAST_AD_PLAYED, System.currentTimeMillis()).commit();
							showChInfo();
							playVideo(contentSeekTo);
							revertControl(AdPlayingControl.class);
							return true;
						}
					});
					
					_adPlayer.setVideoURI(Uri.parse(adUrl));
					
					// The loading image shows until onPrepared hides it and starts the ad.
					_loading.setVisibility(View.VISIBLE);
				} else {
					revertControl(AdPlayingControl.class);
				}
			}
		};
		task.execute();
	}

	/**
	 * Plays a preload ad from a fixed path on the ad server before the content starts, then calls
	 * activatePlayer. mPlayingPreloadAd lets the skip key choose activatePlayer over playVideo.
	 */
	@Override
	protected void playPreloadAd() {
		mPlayingPreloadAd = true;
		appendLog("Play preload ad @ " + ApiRequest.AD_SERVER_URL + "testadpreload");
		changeControl(new AdPlayingControl());
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return VASTParser.getFirstMediaFile(
						ApiRequest.AD_SERVER_URL + "testadpreload");
			}

			@Override
			protected void onPostExecute(String adUrl) {
				// _video is not paused here, unlike playAd, and it is moved off screen while the
				// ad shows.
				if (adUrl != null) {
					_adPlayer.setVisibility(View.VISIBLE);
					showChInfo();
					_video.setY(3000); // move the content video off screen while the ad plays
					_adPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						
						@Override
						public void onPrepared(MediaPlayer mp) {
							_loading.setVisibility(View.GONE);
							mp.start();
						}
					});
					
					// Completion and error do the same thing: record the time, hide the ad player,
					// hand back keys and start the content with activatePlayer.
					_adPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp) {
							preference().edit().putLong(LAST_AD_PLAYED, System.currentTimeMillis()).commit();
							_adPlayer.setVisibility(View.INVISIBLE);	
							revertControl(AdPlayingControl.class);
							activatePlayer();
							showChInfo();
						}
					});
					_adPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							preference().edit().putLong(LAST_AD_PLAYED, System.currentTimeMillis()).commit();
							revertControl(AdPlayingControl.class);
							_adPlayer.setVisibility(View.INVISIBLE);	
							activatePlayer();
							showChInfo();
							return true;
						}
					});
					_adPlayer.setVideoURI(Uri.parse(adUrl));
					_loading.setVisibility(View.VISIBLE);
				} else {
					// Without an ad to play, the content starts at once.
					revertControl(AdPlayingControl.class);
					activatePlayer();
				}
			}
		};
		task.execute();
	}

	/**
	 * Unconsumed keys fall through to the platform, e.g. volume keys or Back, which then reaches
	 * onBackPressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mControl.dispatchKeyEvent(keyCode, event)) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Saves the current control in the single history slot and installs the new one. Ad controls
	 * are the exception.
	 */
	protected void changeControl(Control newControl) {
		// An ad takes the keys only from plain video. Otherwise it waits in mLastControl under the
		// open overlay. E.g. with the list open: mControl = list, mLastControl = ad. Closing the
		// list makes the ad current, and the ad's end reverts to a fresh VideoPlayingControl.
		if (newControl instanceof AdPlayingControl) {
			if (mControl instanceof VideoPlayingControl) {
				mLastControl = mControl;
				mControl = newControl;
			} else {
				mLastControl = newControl;
			}
		} else {
			mLastControl = mControl;
			mControl = newControl;
		}
	}

	/**
	 * Acts only when the current control is of the given class, so a stale revert (e.g. an ad
	 * ending after the user opened the menu) leaves the current control alone.
	 */
	protected void revertControl(Class<?> clazz) {
		if (clazz.isInstance(mControl)) {
			if (mLastControl != null) {
				mControl = mLastControl;
			} else {
				// With no saved control, the default is a new video control, so keys never become
				// unhandled.
				mControl = new VideoPlayingControl();
			}
			mLastControl = null;
		}
	}

	/**
	 * Supplies the update URL to the base class.
	 */
	@Override
	protected String getUpdateURL() {
		return UPDATE_URL;
	}
}
