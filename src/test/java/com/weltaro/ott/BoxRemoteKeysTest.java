/*
 * Checks the play activity's handling of the remote: channel entry by digits, with and without
 * Enter, a channel number no longer listed, media and colour keys, Up and Down zapping, and Back
 * closing overlays before it asks to leave. switchTime measures how long the activity takes to
 * report a channel, which tells a digit entry that timed out from one completed by Enter or by a
 * second digit.
 */
package com.weltaro.ott;

import static android.os.Looper.getMainLooper;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The remote's keys on the playing box. */
public class BoxRemoteKeysTest extends BoxTest {
	/**
	 * Call it right after the keys, so the time covers the activity's wait before switching.
	 */
	private long switchTime(String ch) throws Exception {
		long t = System.currentTimeMillis();
		waitFor(() -> ch.equals(act.getCurrentChannelNo()));
		return System.currentTimeMillis() - t;
	}

	@Test
	public void digitsSwitchChannel() throws Exception {
		launch("1", "101");
		press(KEYCODE_3);
		assertEquals("3", text(R.id.chno));
		// One digit switches only after a wait of about 2 s; two digits, 0 then 1, make a full
		// number and switch well under that.
		assertTrue(switchTime("3") >= 1900);
		press(KEYCODE_0, KEYCODE_1);
		assertTrue(switchTime("1") < 1500);
		// OK twice before the channel numbers come: one switch
		press(KEYCODE_3);
		// The first Enter is sent as a bare down event, without draining the looper, so two Enters
		// arrive before the channel numbers; one switch to 3 must follow.
		act.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_ENTER));
		press(KEYCODE_ENTER);
		switchTime("3");
		press(KEYCODE_8, KEYCODE_ENTER);
		assertTrue(switchTime("8") < 1500);
		// 99 matches no channel: an alert names it and the channel stays 8.
		press(KEYCODE_9, KEYCODE_9);
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
		assertEquals("查無頻道 #99！", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		assertEquals("8", act.getCurrentChannelNo());
	}

	@Test
	public void downFromASavedChannelNoLongerListedGoesToTheLast() throws Exception {
		// A just-played ad keeps the preload ad away, and last_ch points at channel 5, which the
		// list lacks; Down from it lands on 8, the last listed.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("last_ad_played", System.currentTimeMillis()).putString("last_ch", "5").commit();
		launch("5", null);
		dialog("查無頻道 #5").cancel();
		press(KEYCODE_DPAD_DOWN);
		switchTime("8");
	}

	@Test
	public void playerKeysLogExpiryAndZapWrap() throws Exception {
		launch("1", "101");
		video.start();
		video.seekTo(20000);
		// Pause at 20 s, then fast-forward adds 10 s while paused; play, then rewind takes 10 s
		// off.
		press(KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_MEDIA_FAST_FORWARD);
		assertFalse(video.isPlaying());
		assertEquals(30000, video.getCurrentPosition());
		press(KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_MEDIA_REWIND);
		assertTrue(video.isPlaying());
		assertEquals(20000, video.getCurrentPosition());

		View log = act.findViewById(R.id.log);
		press(KEYCODE_PROG_BLUE);
		assertEquals(View.VISIBLE, log.getVisibility());
		press(KEYCODE_PROG_BLUE);
		assertEquals(View.INVISIBLE, log.getVisibility());

		// Down from 1 wraps to 8 without a new GetChannelList request; after Yellow, the next zap,
		// Up from 8 to 1, fetches the list once more.
		long lists = server.log().stream().filter(l -> l.startsWith("GetChannelList")).count();
		press(KEYCODE_DPAD_DOWN);
		switchTime("8");
		assertEquals(lists, server.log().stream().filter(l -> l.startsWith("GetChannelList")).count());
		press(KEYCODE_PROG_YELLOW, KEYCODE_DPAD_UP);
		switchTime("1");
		assertEquals(lists + 1, server.log().stream().filter(l -> l.startsWith("GetChannelList")).count());
	}

	@Test
	public void backClosesTheOpenOverlayFirst() throws Exception {
		launch("1", "101");
		int[][] overlays = { { KEYCODE_DPAD_RIGHT, R.id.channel_list_frame }, { KEYCODE_ENTER, R.id.program_info_frame },
				{ KEYCODE_MENU, R.id.main_menu_frame } };
		for (int[] o : overlays) {
			// Yellow: the overlay's data is still on its way when Back closes it
			press(KEYCODE_PROG_YELLOW, o[0]);
			assertNotNull(act.getSupportFragmentManager().findFragmentById(o[1]));
			press(KEYCODE_BACK);
			assertNull(act.getSupportFragmentManager().findFragmentById(o[1]));
			// The sleep and idle let a late response arrive after its overlay closed; it must
			// raise no dialog.
			Thread.sleep(300);
			shadowOf(getMainLooper()).idle();
			assertNull(ShadowAlertDialog.getLatestDialog());
		}
		assertEquals(View.INVISIBLE, act.findViewById(R.id.right_2).getVisibility());
		// With no overlay left, Back opens the exit prompt.
		press(KEYCODE_BACK);
		assertEquals("是否要離開 C Project Client？", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
	}
}
