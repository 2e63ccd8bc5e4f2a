/*
 * Exercises the play activity's overlays: the channel list with its program row, program info with
 * its seek bar and timeline, and the main menu. Whether an overlay is open is read from the
 * fragment held in its container frame, and its content from the fragment's views. One test
 * restarts the test server on a seven-program catalog before launching, so the catalog must be in
 * place before the activity loads its channels.
 */
package com.weltaro.ott;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weltaro.ott.data.singleton.SGChannels;
import com.weltaro.ott.fragment.BoxChannelListFragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The box's channel list, program info and main menu overlays. */
public class BoxOverlaysTest extends BoxTest {
	/** The titles of the program row, in row order, then whether prev and more show. */
	private static List<Object> row(View list) {
		ViewGroup plist = list.findViewById(R.id.program_list);
		// Keyed on view id, so titles come out in id order, which stands for row order whatever
		// the child order.
		TreeMap<Integer, Object> titles = new TreeMap<>();
		for (int i = 0; i < plist.getChildCount(); i++) {
			TextView t = plist.getChildAt(i).findViewById(R.id.pl_title);
			if (t != null)
				titles.put(plist.getChildAt(i).getId(), t.getText().toString());
		}
		List<Object> row = new ArrayList<>(titles.values());
		// Two flags follow the titles, so four titles give a list of six.
		row.add(plist.findViewById(R.id.prev).getVisibility() == View.VISIBLE);
		row.add(plist.findViewById(R.id.more).getVisibility() == View.VISIBLE);
		return row;
	}

	@Test
	public void channelListScrollsProgramsAndOpensTheOneUnderTheCursor() throws Exception {
		launch("3", "301");
		press(KEYCODE_DPAD_RIGHT);
		BoxChannelListFragment f = (BoxChannelListFragment) act.getSupportFragmentManager().findFragmentById(R.id.channel_list_frame);
		// Six entries means four titles plus the prev and more flags are in place.
		waitFor(() -> f.getView() != null && row(f.getView()).size() == 6);
		// The list opens on channel 3, the one playing, at position 2.
		assertEquals(2, f.getListView().getSelectedItemPosition());
		assertEquals(List.of("歡樂星期天", "美食大冒險", "旅行趣", "歌唱擂台", false, true), row(f.getView()));
		// Three Rights move the cursor to the fourth title and the fourth shifts the window by one
		// program; more hides, so channel 3 has five programs, and prev shows.
		press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
		assertEquals(List.of("美食大冒險", "旅行趣", "歌唱擂台", "童話劇場", true, false), row(f.getView()));
		press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT);
		assertEquals(List.of("歡樂星期天", "美食大冒險", "旅行趣", "歌唱擂台", false, true), row(f.getView()));
		// From the first title, three Rights reach the fourth, 304; OK plays it and closes the
		// list.
		press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
		waitFor(() -> uri(video).endsWith("/media/304.mp4"));
		assertNull(act.getSupportFragmentManager().findFragmentById(R.id.channel_list_frame));

		// reopened at 304: down and back up while the channel numbers are slow leave channel 3's row
		press(KEYCODE_DPAD_RIGHT);
		BoxChannelListFragment g = (BoxChannelListFragment) act.getSupportFragmentManager().findFragmentById(R.id.channel_list_frame);
		waitFor(() -> g.getView() != null && row(g.getView()).size() == 6);
		// Holding the SGChannels class lock blocks any code in the app that synchronizes on that
		// class while Down and Up are handled, so those moves happen before the channel data can
		// be read.
		synchronized (SGChannels.class) {
			press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP);
		}
		waitFor(() -> row(g.getView()).equals(List.of("歡樂星期天", "美食大冒險", "旅行趣", "歌唱擂台", false, true)));
		// a tap on channel 8, whose programs the row does not hold, opens it
		g.getListView().performItemClick(null, 3, 3);
		waitFor(() -> uri(video).contains("/media/80"));
	}

	@Test
	@Config(qualifiers = "+w960dp-h540dp-land-xxxhdpi")
	public void programInfoSeeksAndOpensTimelinePrograms() throws Exception {
		launch("1", "101");
		// The bar's progress is the video position in ms, so it reaches 30000 once program info
		// has read it.
		video.seekTo(30000);
		press(KEYCODE_DPAD_CENTER);
		View info = programInfo();
		SeekBar bar = info.findViewById(R.id.seekbar);
		waitFor(() -> bar.getProgress() == 30000);
		// OK with no indicator shown does not seek
		press(KEYCODE_DPAD_CENTER);
		assertEquals(30000, video.getCurrentPosition());
		assertEquals("晨間新聞 導演：陳志明 演員：林雅婷 00:10:00", text(info, R.id.title) + " " + text(info, R.id.director) + " "
				+ text(info, R.id.actor) + " " + text(info, R.id.duration));
		// The first Right shows the indicator at the current position; each further Right adds 10
		// s and each Left takes 10 s off: 30 + 10 + 10 - 10 = 40.
		press(KEYCODE_DPAD_RIGHT);
		assertEquals("00:00:30", text(info, R.id.indicator_time));
		press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_LEFT);
		assertEquals("00:00:40", text(info, R.id.indicator_time));
		// OK seeks to the indicator's time, 40000 ms, and hides the indicator.
		press(KEYCODE_DPAD_CENTER);
		assertEquals(40000, video.getCurrentPosition());
		assertEquals(View.GONE, info.findViewById(R.id.seek_indicator).getVisibility());

		View detail = info.findViewById(R.id.detail);
		// Up opens the timeline detail; Right moves to the next program, whose title the header
		// then shows, and OK plays it.
		press(KEYCODE_DPAD_UP);
		waitFor(() -> detail.getVisibility() == View.VISIBLE);
		press(KEYCODE_DPAD_RIGHT);
		waitFor(() -> text(info, R.id.title).equals("財經週報"));
		press(KEYCODE_DPAD_CENTER);
		waitFor(() -> uri(video).endsWith("/media/102.mp4"));
		// Down closes the detail again.
		press(KEYCODE_DPAD_DOWN);
		waitFor(() -> detail.getVisibility() == View.GONE);
		// near the end of 102 on a 4K box's bar
		video.seekTo(890000);
		waitFor(() -> bar.getProgress() == 890000);
		press(KEYCODE_DPAD_RIGHT);
		// The indicator's margin is position over 102's 900000 ms times the bar width; the product
		// is computed in long because 890000 times a bar of a few thousand px passes the int
		// range.
		assertEquals(890000L * bar.getWidth() / 900000, ((RelativeLayout.LayoutParams) info.findViewById(R.id.seek_indicator).getLayoutParams()).leftMargin);
	}

	@Test
	public void seekKeysStayWithProgramInfoAfterATimelineProgramOpens() throws Exception {
		launch("1", "101");
		// Touch focus puts the initial focus on the video, not on a default view.
		video.requestFocusFromTouch();
		press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_UP);
		View info = programInfo();
		View detail = info.findViewById(R.id.detail);
		waitFor(() -> detail.getVisibility() == View.VISIBLE);
		press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
		waitFor(() -> uri(video).endsWith("/media/102.mp4"));
		press(KEYCODE_DPAD_DOWN);
		waitFor(() -> detail.getVisibility() == View.GONE);
		// After a program opens from the timeline and the detail closes, Right must still reach
		// program info's seek indicator.
		press(KEYCODE_DPAD_RIGHT);
		assertEquals(View.VISIBLE, info.findViewById(R.id.seek_indicator).getVisibility());
	}

	@Test
	public void homeWithAnOverlayOpenWhereTheStateIsSavedBeforeStop() throws Exception {
		launch("1", "101");
		// The channel list and then program info are each opened, then the activity is saved,
		// stopped and brought back; the overlay must be gone on return.
		for (int key : new int[] { KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER }) {
			press(key);
			// Android 8 and older save the state between onPause and onStop
			ctl.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
			assertNull(act.getSupportFragmentManager().findFragmentById(R.id.channel_list_frame));
			assertNull(act.getSupportFragmentManager().findFragmentById(R.id.program_info_frame));
		}
	}

	@Test
	public void programInfoPositionFollowsAProgramWithoutAds() throws Exception {
		launch("1", "102");
		// An empty list means 102's ads have been looked up and there are none.
		waitFor(() -> act.mInsertionAds != null && act.mInsertionAds.isEmpty());
		press(KEYCODE_DPAD_CENTER);
		video.seekTo(30000);
		View info = programInfo();
		// The label follows the seek to 30000 ms, shown as 00:00:30.
		waitFor(() -> text(info, R.id.current_position).equals("00:00:30"));
	}

	@Test
	public void timelineScrollsBackWithOneSeparatorAndFocusesTheNextProgram() throws Exception {
		// channel 3 with seven programs: 306 and 307 are copies of 305
		String cat = Files.readString(Path.of("stubs/catalog.json"));
		// The catalog line holding 305 is copied twice with the id changed to 306 and 307.
		String p305 = cat.lines().filter(l -> l.contains("\"305\"")).findFirst().get().trim();
		Path seven = Files.createTempFile("catalog", ".json");
		Files.writeString(seven, cat.replace(p305, p305 + "," + p305.replace("305", "306") + "," + p305.replace("305", "307")));
		stopServer();
		// The property is set only while the server starts and cleared at once, so the changed
		// catalog does not leak into later tests.
		System.setProperty("ott.catalog", seven.toString());
		startServer();
		System.clearProperty("ott.catalog");

		launch("3", "301");
		press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_UP);
		View info = programInfo();
		ViewGroup timeline = info.findViewById(R.id.timeline);
		// Nine timeline children stand for the seven programs and two further views.
		waitFor(() -> info.findViewById(R.id.detail).getVisibility() == View.VISIBLE && timeline.getChildCount() == 9);
		// Five Rights then five Lefts scroll the timeline out and back.
		for (int key : new int[] { KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_LEFT })
			for (int i = 0; i < 5; i++)
				press(key);
		// Still nine children after scrolling back: no second separator was added.
		assertEquals(9, timeline.getChildCount());
		// 301 ends with 303 selected: 302 plays and takes the focus
		press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
		shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
		waitFor(() -> text(info, R.id.duration).equals("00:15:00") && timeline.getChildCount() == 9);
		Drawable bg = timeline.getChildAt(2).getBackground();
		// A null background maps to 0 so a mismatch fails the assertion instead of throwing.
		assertEquals(R.drawable.timeline_bg_focused, bg == null ? 0 : shadowOf(bg).getCreatedFromResId());
	}

	private View programInfo() {
		// Throws if program info is closed, since no fragment is found.
		return act.getSupportFragmentManager().findFragmentById(R.id.program_info_frame).getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void mainMenuFocusMovesAndOkOpensThePage() throws Exception {
		launch("1", "101");
		press(KEYCODE_MENU);
		// keys[i] pairs with focus[i]: after each key exactly one of the nine mmf_ views is
		// visible, the one focus[i] names; Up on mmf_search, for example, stays there.
		int[] keys = { KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN,
				KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT };
		int[] focus = { R.id.mmf_favlist, R.id.mmf_history, R.id.mmf_search, R.id.mmf_search, R.id.mmf_history, R.id.mmf_category,
				R.id.mmf_settings, R.id.mmf_category, R.id.mmf_category, R.id.mmf_history, R.id.mmf_favorite };
		int[] all = { R.id.mmf_search, R.id.mmf_history, R.id.mmf_favorite, R.id.mmf_chlist, R.id.mmf_favlist, R.id.mmf_category,
				R.id.mmf_event, R.id.mmf_shop, R.id.mmf_settings };
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			for (int id : all)
				assertEquals("key " + i, id == focus[i], act.findViewById(id).getVisibility() == View.VISIBLE);
		}
		// Enter on mmf_favorite opens picture page 2 and closes the menu.
		press(KEYCODE_ENTER);
		Intent page = shadowOf(act).getNextStartedActivity();
		assertEquals(DummyImageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(2, page.getIntExtra("no", -1));
		assertEquals(View.INVISIBLE, act.findViewById(R.id.right_2).getVisibility());
		assertNull(act.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame));
	}
}
