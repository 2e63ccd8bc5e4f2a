/*
 * Base activity for a channel video player: onCreate builds the views, wires the VideoView
 * listeners, probes the network and looks for an APK update in the background. onStart either
 * hands off to the subclass's preload ad or activates the player. openChannel checks the channel
 * number against the channel list and fetches its content, optionally showing cached highlights
 * first, and openContent picks a program. delayedLaunchVideo records that program, arms event
 * timers and insertion ads, then 400 ms later launchVideo plays either a remembered ad or the
 * program at its resume point. Shared preferences carry the last channel, video and ad across
 * stops, and adaptive HLS streams pass through a local StreamPipe whose callbacks pause and resume
 * the video.
 */
package com.weltaro.ott;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.weltaro.ott.data.CAd;
import com.weltaro.ott.data.CChannel;
import com.weltaro.ott.data.CChannelContent;
import com.weltaro.ott.data.CEvent;
import com.weltaro.ott.data.CProgram;
import com.weltaro.ott.data.CSchedule;
import com.weltaro.ott.data.singleton.SGChannels;
import com.weltaro.ott.data.singleton.SGContents;
import com.weltaro.ott.data.singleton.SGHightlights;
import com.weltaro.ott.flowcontrol.AHLSControl;
import com.weltaro.ott.flowcontrol.PipeCallback;
import com.weltaro.ott.flowcontrol.PipeControl;
import com.weltaro.ott.flowcontrol.StreamPipe;
import com.weltaro.ott.fragment.ChannelListFragment;
import com.weltaro.ott.fragment.MainMenuFragment;
import com.weltaro.ott.fragment.ProgramInfoFragment;
import com.weltaro.ott.netapi.ApiRequest;
import com.weltaro.ott.netapi.NetSpeedDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

public abstract class ChannelPlayActivity extends FragmentActivity implements NetSpeedDetector.OnSpeedTickListener, PipeCallback {
	/**
	 * Preference key written by ClickThroughFlag.raise and read, then cleared, once by the
	 * ClickThroughFlag constructor.
	 */
	protected static final String FLAG_AD_CLICKTHROUGH = "flag_ad_clickthrough";
	protected static final String LAST_CH = "last_ch";
	protected static final String LAST_VIDEO = "last_program_id";
	/**
	 * Holds the epoch milliseconds of the last ad; start compares it with
	 * INSERT_PRELOAD_AD_THRESHOLD, and onStop writes 0 to force a preload ad on the next start.
	 */
	protected static final String LAST_AD_PLAYED = "last_ad_played";
	/**
	 * Holds the VAST URL of an ad that was on screen when the activity stopped; launchVideo
	 * replays it once and then removes the key.
	 */
	protected static final String LAST_AD_ID = "last_ad_id";
	protected static final String DEFAULT_CH = "1";
	/**
	 * Playback positions below this many milliseconds are not stored as resume points.
	 */
	protected static final int RESUME_THRESHOLD = 5000;
	protected static final long HIGHLIGHT_UPDATE_PERIOD = 2 * 60 * 60 * 1000; // 2 小時
	protected static final long INPUT_CHNO_DELAY = 2000;
	protected static final long INSERT_PRELOAD_AD_THRESHOLD = 600 * 1000; // 10 分鐘
	public static final String EXTRA_CHANNEL_NO = "channel_no";
	public static String NETWORK_CHECK_HOST = "8.8.8.8";
	public static int NETWORK_CHECK_PORT = 53;

	protected Timer mOpenVideoTimer;
	protected CDataBaseHelper mDbHelper;
	protected CProgram mCurrentProgram;
	protected String mCurrentChannelNo;
	protected ChannelListFragment mChannelListFragment;
	protected ProgramInfoFragment mProgramInfoFragment;
	protected MainMenuFragment mMainMenuFragment;
	protected NetSpeedDetector mSpeedDetector;
	protected TextView _log;
	protected TextView _speed;
	protected TextView _chno;
	protected LinearLayout _chPopup;
	protected VideoPlayTimer mVideoPlayTimer;
	protected Timer mChnoTimer;
	protected Timer mChnoInputTimer;
	/**
	 * Empty means no pending channel-number input; while non-empty, showChInfo shows it instead of
	 * the current channel, and the popup timeout clears it.
	 */
	protected String mSwitchToChannelNo = "";
	/**
	 * Sorted by ascending bookmark in setupInsertionAds; VideoPlayTimer depends on that order to
	 * stop scanning early.
	 */
	protected ArrayList<CAd> mInsertionAds;
	protected VideoView _video;
	protected VideoView _adPlayer;
	protected ClickThroughFlag mClickThroughFlag;
	protected CAd mCurrentAd;
	protected boolean mPlayingPreloadAd;
	/**
	 * Set by launchVideo and cleared by onStop, so start inserts a preload ad only on the first
	 * start after a stop.
	 */
	protected boolean mInitialAdChecked;
	protected ImageView _loading;
	protected TextView _programName;
	protected BroadcastReceiver mUpdateBroadcastReceiver;
	protected StreamPipe mPipe;
	/**
	 * Concurrent because each event timer removes itself from its own timer thread while the UI
	 * thread may be iterating.
	 */
	protected ConcurrentLinkedQueue<Timer> mEventTimers = new ConcurrentLinkedQueue<>();
	protected Timer mEventPopupTimer;
	protected Timer mHighlightUpdateTimer;
	/**
	 * True only while the popup shown by checkDummyEvent is visible.
	 */
	protected boolean mDummyEventFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDbHelper = new CDataBaseHelper(this);
		mClickThroughFlag = new ClickThroughFlag();
		// initViews has to come before setupVideoPlayer, which registers listeners on _video and
		// so needs the view assigned.
		initViews();
		setupVideoPlayer();
		checkNetwork();
		// Both checks run asynchronously and report back later; neither blocks onCreate.
		checkUpdate();
	}

	protected abstract String getUpdateURL();

	/**
	 * Implementations must assign every view field used here (_video, _adPlayer, _log, _speed,
	 * _chno, _chPopup, _loading, _programName).
	 */
	abstract void initViews();

	protected void checkNetwork() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean ok;

				try {
					Socket soc = new Socket();
					// Any TCP connect to the check address (a public DNS server on port 53 by
					// default) within 15 s counts as network available.
					soc.connect(new InetSocketAddress(NETWORK_CHECK_HOST, NETWORK_CHECK_PORT), 15000);
					soc.close();
					ok = true;
				} catch (IOException e) {
					CLog.e("Can't connect to " + NETWORK_CHECK_HOST, e);
					ok = false;
				}
				return ok;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// A dialog appears only when the probe fails; success is silent.
				if (!result) {
					new AlertDialog.Builder(ChannelPlayActivity.this)
							.setTitle(R.string.network_not_available)
							.setMessage(R.string.network_not_available_message)
							.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.create()
							.show();
				}
			}
		}.execute();
	}

	protected void checkUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a plain thread, so every UI change below goes through runOnUiThread.
				final HttpGet get = new HttpGet(getUpdateURL());

				get.addHeader(new BasicHeader("Cache-Control", "no-cache, no-store"));

				try {
					HttpResponse resp = new DefaultHttpClient().execute(get);
					InputStream in = resp.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					// The update file's first line is the latest version code and the second is
					// the APK URL. A non-numeric first line throws, and the catch below logs it and
					// releases the connection.
					final int latestVerCode = Integer.parseInt(reader.readLine());
					final int currentVerCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							appendLog("Lastest ver " + latestVerCode + ", Current ver " + currentVerCode);
						}
					});

					// Only a strictly newer version code starts a download; equal or older codes
					// just close the reader.
					if (latestVerCode > currentVerCode) {
						Uri url = Uri.parse(reader.readLine());
						final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
						DownloadManager.Request request = new DownloadManager.Request(url);
						request.setTitle("APK Update");
						request.setDescription(url.getPath());
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						// The local file name is the URL's last path segment, so a path ending in
						// /app.apk is saved as app.apk in the public Downloads directory; a URL
						// with no path segments throws and lands in the catch below.
						String fname = url.getPathSegments().get(url.getPathSegments().size() - 1);
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname);
						final long dlId = downloadManager.enqueue(request);
						// Rebuilt from the same directory and file name as the download
						// destination so the receiver can open the finished file.
						final Uri localUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + fname));

						mUpdateBroadcastReceiver = new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {
								// ACTION_DOWNLOAD_COMPLETE arrives for every download in the
								// system, so only the id returned by enqueue is acted on.
								long rcvId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
								if (rcvId == dlId) {
									// The installer is offered only when the downloaded archive
									// has the same package name and signatures as the installed
									// app; otherwise the download is removed.
									if (!hasSameSignatures(localUri.getPath())) {
										CLog.w("Downloaded update does not match the installed package signature");
										downloadManager.remove(dlId);
										return;
									}
									Intent it = new Intent(Intent.ACTION_VIEW);

									it.setDataAndType(localUri, "application/vnd.android.package-archive");
									startActivity(it);
									downloadManager.remove(dlId);
									// Finishing the activity leaves the installer in front.
									finish();
								}
							}
						};
						// Registered from the worker thread; onDestroy unregisters it when it was
						// created.
						registerReceiver(mUpdateBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(ChannelPlayActivity.this)
										.setTitle("Update APK")
										.setMessage("正在下載程式更新檔……")
										.create()
										.show();
							}
						});
					}
					reader.close();
					in.close();
				} catch (Exception e) {
					CLog.e("", e);
					// Releases the connection that the stream left open.
					get.abort();
				}
			}
		}).start();
	}

	protected void setupVideoPlayer() {
		// 影片播完繼續播下一段
		_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// 將影片的續播點拿掉
				mDbHelper.removeVideoResumePoint(mCurrentProgram.getId());

				// The end report is a network call, so it runs off the UI thread; it reads
				// mCurrentProgram when the thread runs.
				new Thread(new Runnable() {
					@Override
					public void run() {
						new ApiRequest().sendVideoEnd(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("passCode", ""), mCurrentProgram.getId());
					}
				}).start();
				// nextProgram moves to the following program in the channel's list, wrapping at
				// the end.
				nextProgram();
			}
		});
		_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				appendLog(String.format("Video stream prepared in %d ms, size=%dx%d",
						CLog.logInterval("video stream prepared"),
						mp.getVideoWidth(),
						mp.getVideoHeight()));
				_loading.setVisibility(View.GONE);
				// Playback starts only once the stream is prepared, and the loading indicator is
				// hidden at the same moment.
				mp.start();
			}
		});
		_video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(ChannelPlayActivity.this, String.format("Video player error (%d, %d)", what, extra), Toast.LENGTH_SHORT).show();

				//re-instantiate and replace instance of VideoView
				ViewGroup new_group = (ViewGroup) getLayoutInflater().inflate(R.layout.channel_play, null, false);
				VideoView new_video = (VideoView) new_group.findViewById(R.id.video);
				((ViewGroup) new_group.findViewById(R.id.frame)).removeView(new_video);
				((ViewGroup) findViewById(R.id.frame)).removeView(_video);
				((ViewGroup) findViewById(R.id.frame)).addView(new_video);

				// The newly added view sits on top of the frame's children, so the log and every
				// overlay are brought back in front of it.
				_log.bringToFront();

				_video = new_video;
				findViewById(R.id.channel_list).bringToFront();
				findViewById(R.id.program_info).bringToFront();
				findViewById(R.id.main_menu).bringToFront();
				findViewById(R.id.dim_background).bringToFront();
				findViewById(R.id.mm_search).bringToFront();
				findViewById(R.id.mmf_search).bringToFront();
				findViewById(R.id.ch_popup).bringToFront();
				findViewById(R.id.speed).bringToFront();
				findViewById(R.id.loading).bringToFront();

				// The new VideoView has no listeners yet, so they are registered again before
				// moving on to the next program.
				setupVideoPlayer();
				nextProgram();

				switch (what) {
					case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
						appendLog("Not valid for progressive playback, extra=" + extra);
						break;
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						appendLog("Server died, extra=" + extra);
						break;
					case MediaPlayer.MEDIA_ERROR_UNKNOWN:
						appendLog("Unknown error, extra=" + extra);
						break;
					case MediaPlayer.MEDIA_ERROR_IO:
						appendLog("IO error, extra=" + extra);
						break;
					case MediaPlayer.MEDIA_ERROR_MALFORMED:
						appendLog("Malformed error, extra=" + extra);
						break;
					case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
						appendLog("Unsupported, extra=" + extra);
						break;
					case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
						appendLog("Timed out, extra=" + extra);
						break;
					default:
						appendLog("Uncased error " + what + ", extra=" + extra);
						break;
				}
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		start();

	}

	protected void start() {
		// A null callback only warms the channel-number cache ahead of openChannel.
		SGChannels.requestChannelNoList(null); // Get channel no cache
		// The detector reports through onTick until onStop stops it.
		mSpeedDetector = new NetSpeedDetector(this).start();

		// A missing key reads as 0, which makes the interval huge and forces a preload ad.
		long lastPlayed = preference().getLong(LAST_AD_PLAYED, 0);
		long interval = System.currentTimeMillis() - lastPlayed;

		// Minutes plus leftover seconds: an interval of 754000 ms is 12 whole minutes, and 754 -
		// 720 = 34 seconds, shown as Δ12'34".
		appendLog(String.format("Last ad played at %s (Δ%d'%d\")",
				new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date(lastPlayed)),
				TimeUnit.MILLISECONDS.toMinutes(interval),
				TimeUnit.MILLISECONDS.toSeconds(interval) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(interval))));

		// 有超過 10 分鐘沒播廣告就要先插播廣告
		if (interval > INSERT_PRELOAD_AD_THRESHOLD && !mInitialAdChecked && !mClickThroughFlag.isValid()) {
			playPreloadAd();
		} else
			activatePlayer();
	}

	protected void activatePlayer() {
		mPlayingPreloadAd = false;

		// 若current program不為null，繼續播放
		if (mCurrentProgram != null)
			delayedLaunchVideo(mCurrentProgram);
		else {
			// An explicit channel extra opens without restoring the last video; otherwise the last
			// channel (default "1") opens with resume enabled.
			if (getIntent().hasExtra(EXTRA_CHANNEL_NO))
				openChannel(getIntent().getStringExtra(EXTRA_CHANNEL_NO), null, false);
			else
				openChannel(preference().getString(LAST_CH, DEFAULT_CH), null, true);
		}

		// The previous refresh timer is cancelled so repeated starts do not stack timers; the
		// first refresh comes after one full 2-hour period.
		if (mHighlightUpdateTimer != null)
			mHighlightUpdateTimer.cancel();
		mHighlightUpdateTimer = new Timer();
		mHighlightUpdateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				new ApiRequest().getChannelList();
			}
		}, HIGHLIGHT_UPDATE_PERIOD, HIGHLIGHT_UPDATE_PERIOD);
		showChInfo();
	}

	public void openChannel(final String chno, final String programId, final boolean fromAppResume) {
		// 顯示暗示事件
		checkDummyEvent(chno);

		// Switching to a different channel stops the current playback first.
		if (mCurrentChannelNo != null && !mCurrentChannelNo.equals(chno))
			onLeaveChannel();

		// The current program is kept only when it is the one requested; a null programId always
		// drops it.
		if (mCurrentProgram != null && !mCurrentProgram.getId().equals(programId))
			mCurrentProgram = null;

		SGChannels.requestChannelNoList(new SGChannels.CBChannelNoListRequest() {
			@Override
			public void execute(final ArrayList<String> channelNos) {
				if (channelNos.size() == 0) // 有問題！沒有資料
					new AlertDialog.Builder(ChannelPlayActivity.this)
							.setMessage("無資料！")
							.show();
				else if (channelNos.indexOf(chno) < 0) // 無此頻道
					new AlertDialog.Builder(ChannelPlayActivity.this)
							.setMessage("查無頻道 #" + chno + "，改為開啟頻道 #" + channelNos.get(0))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openChannel(channelNos.get(0), null, false);
								}
							})
							.create()
							.show();
				else {
					mCurrentChannelNo = chno;
					showChInfo();

					boolean launchVideo = false;
					boolean useHighlight;

					// Highlights are used only when no specific program was asked for and the
					// channel has cached highlights. In that case the highlights launch the video,
					// and the full content only refreshes state. A last program to restore on app
					// resume may be no highlight, so the full content launches it.
					if (programId == null)
						useHighlight = SGHightlights.getHighlights(chno) != null && !(fromAppResume && preference().contains(LAST_VIDEO));
					else
						useHighlight = false;

					// Exactly one of the two paths launches: the highlights when they are used,
					// otherwise the full content.
					if (!useHighlight)
						launchVideo = true;

					if (useHighlight) {
						appendLog("Highlights got");
						openContent(SGHightlights.getHighlights(chno), null, fromAppResume, true);
					}

					CLog.logInterval("get channel program list start");
					appendLog("Getting ch #" + chno + " program list");
					// Copied into a final local so the content callback can read it.
					final boolean launch = launchVideo;
					SGContents.requestContent(chno, new SGContents.CBContentRequest() {
						@Override
						public void execute(CChannelContent content) {
							appendLog(String.format("Channel #%s got in %dms", mCurrentChannelNo, CLog.logInterval("open channel end")));
							openContent(content, programId, fromAppResume, launch);
							// The last channel is saved only after its content has arrived.
							preference().edit().putString(LAST_CH, mCurrentChannelNo).commit();
						}
					});
				}
			}
		});
	}

	protected void openContent(CChannelContent content, String launchVideoId, boolean fromAppResume, boolean launchVideo) {
		// The dialogs below appear only on the call that launches the video; the other call just
		// logs, so one failure does not show two dialogs.
		if (content.getPrograms().size() == 0) { // 沒有節目，重新取得頻道清單。(這不應該發生，是出包的時候)
			SGChannels.requestChannels(new SGChannels.CBChannelListRequest() {
				@Override
				public void execute(final ArrayList<CChannel> channels) {
					if (channels.size() == 0) // 還是有問題
						if (launchVideo)
							new AlertDialog.Builder(ChannelPlayActivity.this)
									.setMessage("無法取得頻道列表，請檢查網路並稍後再試")
									.setPositiveButton("重試", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Restarts the activity from the application context,
											// which is why FLAG_ACTIVITY_NEW_TASK is added.
											finish();
											// The activity's own class: a bare getClass() here is the listener's.
											Intent it = new Intent(getApplicationContext(), ChannelPlayActivity.this.getClass());
											it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(it);
										}
									})
									.create()
									.show();
						else
							CLog.w("No data for ch#" + mCurrentChannelNo);
					else // 沒問題了
						if (launchVideo)
							new AlertDialog.Builder(ChannelPlayActivity.this)
									.setMessage("查無頻道 #" + mCurrentChannelNo + "，改為開啟頻道 #" + channels.get(0).getNo())
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											openChannel(channels.get(0).getNo(), null, false);
										}
									})
									.create()
									.show();
						else
							CLog.w("No data for ch#" + mCurrentChannelNo);
				}
			});
		} else {
			if (launchVideo) {
				String videoId = launchVideoId;

				// 從 App 恢復時，沿用上次播放的節目（若仍存在）
				if (videoId == null && fromAppResume) {
					boolean exists = false;

					// The stored last video is used only if it is still among this channel's
					// programs; otherwise the schedule decides.
					videoId = preference().getString(LAST_VIDEO, null);

					for (CProgram v : content.getPrograms())
						if (v.getId().equals(videoId)) {
							exists = true;
							break;
						}
					if (!exists)
						videoId = null;
				}
				// 依節目表找出目前時段的節目
				if (videoId == null) {
					Calendar now = Calendar.getInstance();
					CSchedule last = null;

					// Takes the latest schedule entry that has started, stopping at the first
					// future one: entries at 10:00, 11:00 and 12:00 with the time at 11:30 pick
					// the 11:00 entry, and if none has started the first program plays.
					for (CSchedule c : content.getSchedule()) {
						if (c.getStartDate().after(now))
							break;
						last = c;
					}
					if (last == null)
						videoId = content.getPrograms().get(0).getId();
					else
						videoId = last.getProgramId();
				}
				CProgram videoToPlay = null;

				// An id that matches no program falls back to the first program.
				for (CProgram v : content.getPrograms())
					if (v.getId().equals(videoId)) {
						videoToPlay = v;
						break;
					}
				if (videoToPlay == null)
					videoToPlay = content.getPrograms().get(0);
				appendLog(String.format("Launch video #%s", videoToPlay.getId()));
				delayedLaunchVideo(videoToPlay);
			}
		}
	}

	protected void setupVideoPlayTimer() {
		// Cancelling the old timer keeps a single position poller running.
		if (mVideoPlayTimer != null)
			mVideoPlayTimer.cancel();
		mVideoPlayTimer = new VideoPlayTimer();
		mVideoPlayTimer.start();
	}

	protected void showChInfo() {
		// Display priority: an on-screen ad, then pending channel-number input, then the current
		// channel and program title.
		if (_adPlayer.getVisibility() == View.VISIBLE) {
			_chno.setText("廣告");
			_programName.setText("");
		} else {
			if (mSwitchToChannelNo.length() > 0) {
				_chno.setText(mSwitchToChannelNo);
				_programName.setText("");
			} else {
				_chno.setText(mCurrentChannelNo);
				if (mCurrentProgram != null)
					_programName.setText(mCurrentProgram.getTitle());
				else
					_programName.setText("");
			}
		}
		_chPopup.setVisibility(View.VISIBLE);
		if (mChnoTimer != null)
			mChnoTimer.cancel();
		// Each call restarts the 5-second hide; the timer thread hides the popup through the UI
		// thread.
		mChnoTimer = new Timer();
		mChnoTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_chPopup.setVisibility(View.INVISIBLE);
						mSwitchToChannelNo = "";
						mChnoTimer = null;
					}
				});
			}
		}, 5000);
	}

	protected void onLeaveChannel() {
		if (_video.isPlaying())
			_video.stopPlayback();
	}

	protected void onVideoStopping() {
		// Positions below RESUME_THRESHOLD are not saved, so a stop at 3200 ms keeps any older
		// resume point.
		int pos = _video.getCurrentPosition();

		if (pos >= RESUME_THRESHOLD)
			mDbHelper.setVideoResumePoint(mCurrentProgram.getId(), pos);
		// Stops pending event timers for the program being left; the queue itself is rebuilt in
		// setupEventTriggers.
		for (Timer t : mEventTimers)
			t.cancel();
	}

	@Override
	protected void onStop() {
		_video.pause();

		// Saves the last video and channel so activatePlayer can restore them on the next start.
		if (mCurrentProgram != null)
			preference().edit().putString(LAST_VIDEO, mCurrentProgram.getId()).putString(LAST_CH, mCurrentChannelNo).commit();
		onVideoStopping();

		mInitialAdChecked = false;
		// An ad on screen at stop time without a fresh click-through is remembered by URL for
		// replay; if no insertion ad is set, the ad timestamp is zeroed so the next start plays a
		// preload ad instead.
		if (_adPlayer.getVisibility() == View.VISIBLE) {
			if (!mClickThroughFlag.isValid())
				if (mCurrentAd != null)
					preference().edit().putString(LAST_AD_ID, mCurrentAd.getVASTUrl()).commit();
				else // 強制要求重新插播一個廣告
					preference().edit().putLong(LAST_AD_PLAYED, 0).commit();
		} else
			preference().edit().remove(LAST_AD_ID).commit();

		if (mVideoPlayTimer != null)
			mVideoPlayTimer.cancel();
		if (mHighlightUpdateTimer != null)
			mHighlightUpdateTimer.cancel();
		// The detector is created in start, so this relies on onStart having run.
		mSpeedDetector.stop();
		_video.stopPlayback();

		if (mPipe != null) {
			mPipe.finish();
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		onLeaveChannel();
		// The receiver exists only when an update download was started.
		if (mUpdateBroadcastReceiver != null)
			unregisterReceiver(mUpdateBroadcastReceiver);
		super.onDestroy();
	}

	protected void delayedLaunchVideo(CProgram program) {
		// The resume point of the program being replaced is saved only while it is actually
		// playing.
		if (mCurrentProgram != null && _video.isPlaying())
			onVideoStopping();
		if (_video.isPlaying())
			_video.stopPlayback();

		// mCurrentProgram is set before setupEventTriggers and setupInsertionAds, which both read
		// it.
		mCurrentProgram = program;
		mDbHelper.pushVideoPlayed(program);
		setupEventTriggers();
		setupInsertionAds();
		showChInfo();
		if (mProgramInfoFragment != null)
			mProgramInfoFragment.updateProgram(program, mCurrentChannelNo);

		// Any pending launch is cancelled, so rapid switches within 400 ms play only the last
		// program chosen.
		if (mOpenVideoTimer != null) {
			mOpenVideoTimer.cancel();
			mOpenVideoTimer = null;
		}
		mOpenVideoTimer = new Timer();
		mOpenVideoTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						launchVideo();
					}
				});
			}
		}, 400);
	}

	protected void launchVideo() {
		// openChannel drops the program while the next one is on its way, and that one's own
		// launch plays it.
		if (mCurrentProgram == null)
			return;
		// The stored resume point goes to playVideo, which seeks only when it is positive.
		int seekTo = mDbHelper.getVideoResumePoint(mCurrentProgram.getId());
		String lastPlayedAdVASTUrl = preference().getString(LAST_AD_ID, null);

		// A stored ad takes precedence over the program. The resume point is passed along so the
		// program can continue at the same spot after the ad. It replays once: later launches play
		// the program.
		if (lastPlayedAdVASTUrl != null) {
			playAd(lastPlayedAdVASTUrl, seekTo);
			preference().edit().remove(LAST_AD_ID).commit();
		} else
			playVideo(seekTo);
		mInitialAdChecked = true;
	}

	protected void nextProgram() {
		SGContents.requestContent(mCurrentChannelNo, new SGContents.CBContentRequest() {
			@Override
			public void execute(CChannelContent content) {
				if (content == null)
					Toast.makeText(ChannelPlayActivity.this, "無節目資訊！", Toast.LENGTH_SHORT).show();
				else {
					// indexOf returns -1 when the current program is not in the list, so cur + 1
					// gives 0 and the first program plays; with three programs and cur = 2 the
					// list wraps to index 0.
					int cur = content.getPrograms().indexOf(mCurrentProgram);

					if (cur == content.getPrograms().size() - 1) {
						Toast.makeText(ChannelPlayActivity.this, "播完最後一部節目，從頭播放", Toast.LENGTH_SHORT).show();
						changeVideo(content.getPrograms().get(0));
					} else
						changeVideo(content.getPrograms().get(cur + 1));
				}
			}
		});
	}

	protected void changeVideo(CProgram video) {
		delayedLaunchVideo(video);
	}

	protected void resumeVideo() {
		// Used after an ad: hides the ad player, restores the video's Y offset and restarts
		// position polling.
		_adPlayer.setVisibility(View.INVISIBLE);
		_video.setY(0);
		_video.start();
		setupVideoPlayTimer();
	}

	protected void playVideo(int seekTo) {
		String url = mCurrentProgram.getUrl();

		// Only .m3u8 URLs go through the local pipe, and only when the subclass enables adaptive
		// HLS.
		if (isUsingAdaptiveHLS() && url.endsWith("m3u8")) {
			CLog.d("Go to create pipe");

			// A previous pipe is finished before a new one is built.
			if (mPipe != null) {
				mPipe.finish();
				mPipe = null;
				CLog.d("Previous pipe closed");
			}

			try {
				AHLSControl control = new AHLSControl(this);

				mPipe = new StreamPipe(control);
				// The control is told the pipe's port so both sides use the same local endpoint.
				control.setPipePort(mPipe.getPort());
				CLog.d("Pipe created");
			} catch (IOException e) {
				CLog.e("Error when creating pipe", e);
				appendLog("Error when creating pipe");
				// If the pipe cannot be created, nothing is played, reported or shown.
				return;
			}
			mPipe.start();
			CLog.d("Pipe start");
			CLog.d("Redirected URL=" + mPipe.redirect(url));
			_video.setVisibility(View.INVISIBLE); // Reset VideoView
			_video.setVideoURI(mPipe.redirect(url)); // Then resume
			_video.setVisibility(View.VISIBLE);
		} else {
			_video.setVisibility(View.INVISIBLE); // Reset VideoView
			_video.setVideoURI(Uri.parse(url)); // Then resume
			_video.setVisibility(View.VISIBLE);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The start report is a network call and runs on its own thread.
				new ApiRequest().sendVideoStart(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("passCode", ""), mCurrentProgram.getId());
			}
		}).start();

		_adPlayer.setVisibility(View.INVISIBLE);
		_video.setY(0);
		_loading.setVisibility(View.VISIBLE);
		appendLog(String.format("Open %s at %d", mCurrentProgram.getUrl(), seekTo));
		// The seek is requested right after the URI is set, before onPrepared starts playback.
		if (seekTo > 0)
			_video.seekTo(seekTo);
		setupVideoPlayTimer();
	}

	protected void setupInsertionAds() {
		if (mCurrentProgram != null)
			new AsyncTask<Void, Void, List<CAd>>() {
				@Override
				protected List<CAd> doInBackground(Void... params) {
					return new ApiRequest().getAdList(mCurrentProgram.getId());
				}

				@Override
				protected void onPostExecute(List<CAd> ads) {
					mInsertionAds = new ArrayList<>(ads);
					// Ascending by bookmark: bookmarks 60000 and 30000 become 30000, 60000, which
					// VideoPlayTimer scans in order.
					Collections.sort(mInsertionAds, new Comparator<CAd>() {
						@Override
						public int compare(CAd lhs, CAd rhs) {
							return (int) (lhs.getBookmark() - rhs.getBookmark());
						}
					});
				}
			}.execute();
	}

	protected void setupEventTriggers() {
		if (!mEventTimers.isEmpty())
			for (Timer t : mEventTimers)
				t.cancel();
		mEventTimers = new ConcurrentLinkedQueue<>();

		ArrayList<CEvent> events = mCurrentProgram.getEvents();
		Calendar now = Calendar.getInstance();

		// Events already running fire at once, future ones get a timer at their start date, and
		// events that have ended are ignored.
		for (final CEvent ev : events)
			if (ev.getStartDate().before(now) && ev.getEndDate().after(now))
				triggerEvent(ev);
			else if (ev.getStartDate().after(now)) {
				final Timer timer = new Timer();

				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						triggerEvent(ev);
						// A fired timer removes itself so later cancellation only touches pending
						// ones.
						mEventTimers.remove(timer);
					}
				}, ev.getStartDate().getTime());
				mEventTimers.add(timer);
			}
	}

	protected void triggerEvent(final CEvent ev) {
		// Called from timer threads as well, so the toast is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ChannelPlayActivity.this, "活動「" + ev.getTitle() + "」開始了！", Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		String verName = "Unknown version";

		try {
			// If the package lookup fails, the dialog shows "Unknown version".
			verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ignore) {
		}
		new AlertDialog.Builder(this)
				.setTitle("是否要離開 C Project Client？")
				.setMessage(String.format("Version: %s\nIP: %s", verName, CUtils.getIPAddress(true)))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ChannelPlayActivity.super.onBackPressed();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setNeutralButton("完全關閉", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// System.exit ends the whole process, not just this activity.
						System.exit(0);
					}
				})
				.show();
	}

	protected SharedPreferences preference() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	private boolean hasSameSignatures(String apkPath) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);

		// An unreadable archive, one without signatures, or one for another package never matches.
		if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName))
			return false;
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element, in order.
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	protected void checkDummyEvent(String chno) {
		// Each call cancels the previous popup timer so an old timeout cannot hide a newer popup.
		if (mEventPopupTimer != null) {
			mEventPopupTimer.cancel();
			mEventPopupTimer = null;
		}

		final View v = findViewById(R.id.dummy_event_popup);

		// Only channel "8" shows the popup, for 9 seconds; any other channel hides it at once.
		if (chno.equals("8")) {
			v.setVisibility(View.VISIBLE);
			mDummyEventFlag = true;
			mEventPopupTimer = new Timer();
			mEventPopupTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							v.setVisibility(View.GONE);
							mDummyEventFlag = false;
						}
					});
				}
			}, 9000);
		} else {
			v.setVisibility(View.GONE);
			mDummyEventFlag = false;
		}
	}

	@Override
	public void onTick(final String speedString) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_speed.setText(speedString);
				// The color depends on the text: "12Mbps" (6 chars) turns red, "1Mbps" (5 chars)
				// turns yellow, and text without "Mbps" turns green.
				if (speedString.contains("Mbps"))
					if (speedString.length() > 5)
						_speed.setTextColor(Color.rgb(238, 48, 48));
					else
						_speed.setTextColor(Color.rgb(238, 238, 48));
				else
					_speed.setTextColor(Color.rgb(48, 238, 48));
			}
		});
	}

	public void seekTo(int position) {
		_video.seekTo(position);
	}

	protected abstract boolean isUsingAdaptiveHLS();

	class VideoPlayTimer extends Timer {
		/**
		 * 0 means nothing has been recorded yet, so the first tick with ads only stores the
		 * position.
		 */
		protected int lastTriggeredAt = 0;

		void start() {
			// Polls every 500 ms after a 10 ms delay, with each tick run on the UI thread.
			schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int cur = _video.getCurrentPosition();

							if (mProgramInfoFragment != null)
								mProgramInfoFragment.updateCurrentPosition(cur);
							if (mInsertionAds != null && !mInsertionAds.isEmpty()) {
								if (lastTriggeredAt == 0) {
									lastTriggeredAt = cur;
									return;
								}

								for (CAd ad : mInsertionAds) {
									int bookmark = (int) ad.getBookmark();

									// Matches a bookmark inside the window since the last tick,
									// inclusive: with last at 29800, a bookmark at 30000 and cur
									// at 30300, the ad fires.
									if (lastTriggeredAt <= bookmark && bookmark <= cur) {
										appendLog("lastTri=" + lastTriggeredAt + ", book=" + bookmark + ", cur=" + cur);
										// A fresh click-through spends itself on this bookmark
										// instead of playing the ad.
										if (mClickThroughFlag.isValid()) {
											appendLog("ClickThrough consumed");
											mClickThroughFlag.consume();
										} else {
											mCurrentAd = ad;
											appendLog("Play ad");
											playAd(mCurrentAd.getVASTUrl(), -1);
										}
										// At most one ad is handled per tick.
										break;
									} else if (bookmark > cur)
										break;
								}
								lastTriggeredAt = cur;
							}
						}
					});
				}
			}, 10, 500);
		}
	}

	protected abstract void playPreloadAd();

	protected abstract void playAd(String vastUrl, int seekTo);

	class ClickThroughFlag {
		/**
		 * 0 means not raised, which isValid treats as expired because the elapsed time is far over
		 * five minutes.
		 */
		protected long flagReadTime = 0;
		static final long EXPIRE_TIME = 5 * 60 * 1000;

		ClickThroughFlag() {
			SharedPreferences p = preference();

			// A flag raised before the activity was created starts its five-minute window now; the
			// stored flag is always cleared, so it is read only once.
			if (p.getBoolean(FLAG_AD_CLICKTHROUGH, false))
				flagReadTime = System.currentTimeMillis();
			p.edit().putBoolean(FLAG_AD_CLICKTHROUGH, false).commit();
		}

		void raise() {
			flagReadTime = System.currentTimeMillis();
			preference().edit().putBoolean(FLAG_AD_CLICKTHROUGH, true).commit();
		}

		void consume() {
			flagReadTime = 0;
		}

		boolean isValid() {
			// Valid for under five minutes: raised at t, it is valid at t + 299999 ms and expired
			// at t + 300000 ms.
			return System.currentTimeMillis() - flagReadTime < EXPIRE_TIME;
		}

	}

	protected void appendLog(String log) {
		String[] cur = _log.getText()
				.toString()
				.split("\n");
		int start;

		// Keeps at most 20 lines: with 20 already shown the oldest is dropped, leaving 19 plus the
		// new one, and empty lines are skipped.
		if (cur.length >= 20)
			start = 1;
		else
			start = 0;
		final StringBuilder b = new StringBuilder();
		for (int j = start; j < cur.length; j++)
			if (cur[j].length() > 0) {
				b.append(cur[j]);
				b.append("\n");
			}
		// The timestamp is the current milliseconds modulo 100000, so 34567 prints as 34.567.
		long nowtail = System.currentTimeMillis() % 100000;

		b.append(String.format("%02d.%03d: %s", nowtail / 1000, nowtail % 1000, log));
		// The text is built on the calling thread but set on the UI thread, because pipe callbacks
		// and timers call this from other threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_log.setText(b.toString());
			}
		});
	}

	public String getCurrentChannelNo() {
		return mCurrentChannelNo;
	}

	@Override
	public void onBufferExhausted() {
		// The pipe calls this when its buffer runs dry; onBufferCharged restarts playback once it
		// refills.
		appendLog("Buffer exhausted, stop playing");
		_video.pause();
	}

	@Override
	public void onBufferCharged() {
		appendLog("Buffer charged, resume playing");
		_video.start();
	}

	@Override
	public void onHttpRequest(HttpRequest request, HttpContext context) {
		// Logs the method and URL of each request passing through the pipe.
		appendLog(PipeControl.getMethod(request) + " " + PipeControl.extractUrl(request));
	}

	@Override
	public void onPipeConnected(Socket socket) {
		appendLog("Pipe connected");
	}

	@Override
	public void writeLog(String log) {
		appendLog(log);
	}
}
