/*
 * Drives the phone's MainActivity through Robolectric against the local server. It covers the
 * channel and program lists, playback and resume points, the gestures that open the channel list,
 * and the error dialogs. It also covers the capped log and the speed readout colours. Most steps
 * finish on background threads or timers, so each test polls with waitFor and compares the
 * VideoView's URI with the server's media URLs. Pointing CONTENT_SERVER_URL or NETWORK_CHECK_PORT
 * at a refused port makes those requests fail, and the base class restores them before each test.
 */
package com.weltaro.ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.weltaro.ott.data.CChannelContent;
import com.weltaro.ott.data.singleton.SGChannels;
import com.weltaro.ott.data.singleton.SGHightlights;
import com.weltaro.ott.netapi.ApiRequest;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Playback, channel opening, the speed readout and the log on the phone's MainActivity (the ChannelPlayActivity of phones). */
public class MainActivityTest extends StandInTest {
	/**
	 * A null chno adds no extra, which leaves the activity to pick the channel itself.
	 */
	private static MainActivity start(String chno) {
		Intent it = new Intent();
		if (chno != null)
			it.putExtra(ChannelPlayActivity.EXTRA_CHANNEL_NO, chno);
		return Robolectric.buildActivity(MainActivity.class, it).setup().get();
	}

	/** Waits until the VideoView plays the program, its URL from the stand-in. */
	private void waitForVideo(ChannelPlayActivity a, String id) throws Exception {
		// For example, "302" waits for the base URL followed by media/302.mp4.
		waitFor(() -> (server.baseUrl() + "media/" + id + ".mp4").equals(shadowOf(a._video).getVideoURIString()));
	}

	/** A touch from (100, 100) moving right by each dx in turn, 50 ms apart, lifted after a hold. */
	private static void touch(MainActivity a, long hold, int... dx) {
		// All events share one down time, each move comes 50 ms after the last, and the lift
		// follows the final move after hold ms.
		long t = SystemClock.uptimeMillis(), down = t;
		a.onTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		int x = 100;
		for (int d : dx)
			a.onTouchEvent(MotionEvent.obtain(down, t += 50, MotionEvent.ACTION_MOVE, x = 100 + d, 100, 0));
		a.onTouchEvent(MotionEvent.obtain(down, t + hold, MotionEvent.ACTION_UP, x, 100, 0));
	}

	@Test
	public void channelListPlaysTheTouchedProgramTapReopensBackClosesStopEndsSession() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		waitFor(() -> a.mChannelListFragment.getListAdapter() != null);
		assertEquals(4, a.mChannelListFragment.getListAdapter().getCount());
		// Column 1 of the third row holds channel 3's number and name.
		assertEquals("3綜藝台", ((Cursor) a.mChannelListFragment.getListAdapter().getItem(2)).getString(1));
		// A null view is enough here: the click is keyed only on position 2, which is channel 3.
		a.mChannelListFragment.getListView().performItemClick(null, 2, 2);
		ListView programs = a.findViewById(R.id.program_list);
		waitFor(() -> programs.getAdapter() != null);
		// Channel 3 lists five programs, and the second of them is read back by its title.
		assertEquals(5, programs.getCount());
		assertEquals("美食大冒險", programs.getItemAtPosition(1));
		// no programs come for channel 2: none of channel 3's stay listed
		String api = ApiRequest.CONTENT_SERVER_URL;
		ApiRequest.CONTENT_SERVER_URL = "http://127.0.0.1:" + refusedPort() + "/api/";
		a.mChannelListFragment.getListView().performItemClick(null, 1, 1);
		// The failed fetch for channel 2 clears the adapter instead of leaving channel 3's
		// programs listed.
		waitFor(() -> programs.getAdapter() == null);
		ApiRequest.CONTENT_SERVER_URL = api;
		a.mChannelListFragment.getListView().performItemClick(null, 2, 2);
		waitFor(() -> programs.getAdapter() != null);
		// Picking program 302 closes the channel list and starts playback.
		programs.performItemClick(null, 1, 1);
		assertNull(a.mChannelListFragment);
		waitForVideo(a, "302");
		// the network check accepted: no dialog once the ads task queued after it has answered
		waitFor(() -> a.mInsertionAds != null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A short tap reopens the list for the channel now playing.
		touch(a, 50);
		assertEquals("3", a.mChannelListFragment.getArguments().getString("chno"));
		// The first back closes the list, and the second asks whether to leave. The dialog's
		// message starts with the version and the device's IP.
		a.onBackPressed();
		assertNull(a.mChannelListFragment);
		a.onBackPressed();
		assertTrue(shadowOf(dialog("是否要離開 C Project Client？")).getMessage().toString().startsWith("Version: 1.0\nIP: "));
		// Stopping the activity makes it report the end of the session to the server.
		c.pause().stop();
		waitFor(() -> server.log().stream().anyMatch(l -> l.startsWith("sessionEnd ")));
	}

	@Test
	public void gesturesOnlyATapOrAJitterOpenTheListAndLeavingWithItShownRemovesIt() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		// Closes the list the activity opened at start, so each gesture below starts with none
		// shown.
		a.onBackPressed();
		// A move to 150 and then 200 does not open the list.
		touch(a, 50, 50, 100);
		assertNull(a.mChannelListFragment);
		// A 1.5 s hold does not open it either.
		touch(a, 1500);
		assertNull(a.mChannelListFragment);
		// A tap that drifts 5 px still counts and opens the list.
		touch(a, 50, 5);
		assertNotNull(a.mChannelListFragment);
		// the state is saved before onStop, as on platforms before API 28
		c.pause().saveInstanceState(new Bundle()).stop();
		// Stopping while the list is shown removes it, even after the state was saved.
		assertNull(a.mChannelListFragment);
	}

	@Test
	public void onAirProgramPlaysAndTheLastProgramResumesWhereItStopped() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		waitFor(() -> shadowOf(a._video).getVideoURIString() != null);
		// The on-air program is the first entry of channel 1's highlight schedule.
		String onAir = SGHightlights.getHighlights("1").getSchedule().get(0).getProgramId();
		waitForVideo(a, onAir);
		waitFor(() -> server.log().stream().anyMatch(l -> l.startsWith("videoStart videoId=" + onAir + " ")));
		// Starting the program also records it in the database as recently played.
		assertTrue(a.mDbHelper.getLatestPlayedVideos().stream().anyMatch(j -> j.optString("id").equals(onAir)));
		// 303 is no highlight of channel 3
		a.openChannel("3", "303", false);
		waitForVideo(a, "303");
		// Stopping and destroying the activity saves the last channel, the program and this
		// position.
		a._video.seekTo(7000);
		c.pause().stop().destroy();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
		assertEquals("3", p.getString("last_ch", null));
		assertEquals("303", p.getString("last_program_id", null));
		assertEquals(7000, a.mDbHelper.getVideoResumePoint("303"));
		// Started with no channel, the new activity resumes 303 at the saved 7000 ms.
		MainActivity b = start(null);
		waitFor(() -> shadowOf(b._video).getVideoURIString() != null);
		waitForVideo(b, "303");
		assertEquals(7000, b._video.getCurrentPosition());
	}

	@Test
	public void aProgramPickedWhileTheLastPickIsAboutToLaunchPlays() throws Exception {
		MainActivity a = start(null);
		waitFor(() -> shadowOf(a._video).getVideoURIString() != null);
		a.openChannel("1", "104", false);
		waitFor(() -> a.mCurrentProgram != null);
		// The second pick must win over the first, whose launch is still pending.
		a.openChannel("1", "102", false);
		// the launch of 104 comes due (400 ms) before the content of 102 is handled
		Thread.sleep(500);
		waitForVideo(a, "102");
	}

	@Test
	public void unknownChannelNumberOffersTheFirstChannel() throws Exception {
		// Channel 9 does not exist. Accepting the dialog plays channel 1.
		MainActivity a = start("9");
		click(dialog("查無頻道 #9，改為開啟頻道 #1"), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(a._video).getVideoURIString() != null);
		assertEquals("1", a.getCurrentChannelNo());
	}

	@Test
	public void completionPlaysTheNextProgramWrappingAfterTheLastAndAPlayerErrorRebuildsTheView() throws Exception {
		MainActivity a = start(null);
		waitFor(() -> shadowOf(a._video).getVideoURIString() != null);
		a.openChannel("1", "104", false);
		waitForVideo(a, "104");
		// The completion below resets this saved point to 0, because a finished program starts
		// from the beginning next time.
		a.mDbHelper.setVideoResumePoint("104", 9000);
		// 104 is channel 1's last program, so completion wraps round to 101, with a wrap-round
		// toast and an event toast.
		shadowOf(a._video).getOnCompletionListener().onCompletion(new MediaPlayer());
		waitForVideo(a, "101");
		assertTrue(ShadowToast.showedToast("播完最後一部節目，從頭播放"));
		assertTrue(ShadowToast.showedToast("活動「最受歡迎主持人票選」開始了！"));
		assertEquals(0, a.mDbHelper.getVideoResumePoint("104"));
		waitFor(() -> server.log().stream().anyMatch(l -> l.startsWith("videoEnd videoId=104 ")));
		VideoView old = a._video;
		// A server-died error is handled (true). The VideoView is swapped for a new one, the old
		// one is detached, and the new one gets the listeners and plays 102.
		assertTrue(shadowOf(old).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0));
		assertNotSame(old, a._video);
		assertNull(old.getParent());
		assertSame(a._video, a.findViewById(R.id.video));
		waitForVideo(a, "102");
		assertNotNull(shadowOf(a._video).getOnCompletionListener());
	}

	@Test
	public void highlightsPlayAChannelWhoseContentFailsWithoutThemTheFirstChannelIsOffered() throws Exception {
		boolean[] cached = { false };
		// The channel list is cached while the server still answers, so only the content request
		// fails below.
		SGChannels.requestChannels(chs -> cached[0] = true);
		waitFor(() -> cached[0]);
		ApiRequest.CONTENT_SERVER_URL = "http://127.0.0.1:" + refusedPort() + "/api/";
		// Channel 8's content fails, but its highlights still supply 801, and the event popup
		// shows.
		MainActivity a = start("8");
		waitFor(() -> a.mCurrentProgram != null);
		waitForVideo(a, "801");
		assertEquals(View.VISIBLE, a.findViewById(R.id.dummy_event_popup).getVisibility());
		// Without highlights, channel 3 cannot play. The first-channel dialog appears, the popup
		// hides, and 801 keeps playing.
		SGHightlights.clear();
		a.openChannel("3", null, false);
		dialog("查無頻道 #3，改為開啟頻道 #1");
		assertEquals(View.GONE, a.findViewById(R.id.dummy_event_popup).getVisibility());
		waitForVideo(a, "801");
	}

	@Test
	public void noChannelsShowsNoDataAndTheRetryAfterAnEmptyChannelListRestartsTheActivity() throws Exception {
		// With no channel list at all, the start shows its no-data dialog.
		ApiRequest.CONTENT_SERVER_URL = "http://127.0.0.1:" + refusedPort() + "/api/";
		MainActivity a = start(null);
		dialog("無資料！");
		// Empty content, with the last flag set, gives the retry dialog. Accepting it finishes
		// this activity and starts MainActivity afresh.
		a.openContent(new CChannelContent(new ArrayList<>(), new ArrayList<>()), null, false, true);
		click(dialog("無法取得頻道列表，請檢查網路並稍後再試"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void networkCheckDialogWhenRefusedLogKeepsTwentyLinesSpeedColours() throws Exception {
		// A refused network check shows the network dialog at start.
		ChannelPlayActivity.NETWORK_CHECK_PORT = refusedPort();
		MainActivity a = start(null);
		dialog("網路無法使用");
		for (int i = 0; i < 25; i++)
			a.appendLog("line " + i);
		String[] lines = a._log.getText().toString().split("\n");
		assertEquals(20, lines.length);
		assertTrue(lines[0].endsWith(": line 5") && lines[19].endsWith(": line 24"));
		a.onTick("12Mbps");
		// 12 Mbps shows red, 5 Mbps yellow and 800 kbps green, and the text is shown as given.
		assertEquals(Color.rgb(238, 48, 48), a._speed.getCurrentTextColor());
		a.onTick("5Mbps");
		assertEquals(Color.rgb(238, 238, 48), a._speed.getCurrentTextColor());
		a.onTick("800kbps");
		assertEquals(Color.rgb(48, 238, 48), a._speed.getCurrentTextColor());
		assertEquals("800kbps", a._speed.getText().toString());
	}
}
