package com.weltaro.ott;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weltaro.ott.fragment.BoxChannelListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

/** Jobs 5, 6 and 7: the box's channel list, program info and main menu overlays. */
public class BoxOverlaysTest extends BoxTest {
	/** The titles of the program row, in row order, then whether prev and more show. */
	private static List<Object> row(View list) {
		ViewGroup plist = list.findViewById(R.id.program_list);
		TreeMap<Integer, Object> titles = new TreeMap<>();
		for (int i = 0; i < plist.getChildCount(); i++) {
			TextView t = plist.getChildAt(i).findViewById(R.id.pl_title);
			if (t != null)
				titles.put(plist.getChildAt(i).getId(), t.getText().toString());
		}
		List<Object> row = new ArrayList<>(titles.values());
		row.add(plist.findViewById(R.id.prev).getVisibility() == View.VISIBLE);
		row.add(plist.findViewById(R.id.more).getVisibility() == View.VISIBLE);
		return row;
	}

	@Test
	public void channelListScrollsProgramsAndOpensTheOneUnderTheCursor() throws Exception {
		launch("3", "301");
		press(KEYCODE_DPAD_RIGHT);
		BoxChannelListFragment f = (BoxChannelListFragment) act.getSupportFragmentManager().findFragmentById(R.id.channel_list_frame);
		waitFor(() -> f.getView() != null && row(f.getView()).size() == 6);
		assertEquals(2, f.getListView().getSelectedItemPosition());
		assertEquals(List.of("歡樂星期天", "美食大冒險", "旅行趣", "歌唱擂台", false, true), row(f.getView()));
		press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
		assertEquals(List.of("美食大冒險", "旅行趣", "歌唱擂台", "童話劇場", true, false), row(f.getView()));
		press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT);
		assertEquals(List.of("歡樂星期天", "美食大冒險", "旅行趣", "歌唱擂台", false, true), row(f.getView()));
		press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
		waitFor(() -> uri(video).endsWith("/media/304.mp4"));
		assertNull(act.getSupportFragmentManager().findFragmentById(R.id.channel_list_frame));
	}

	@Test
	public void programInfoSeeksAndOpensTimelinePrograms() throws Exception {
		launch("1", "101");
		video.seekTo(30000);
		press(KEYCODE_DPAD_CENTER);
		View info = programInfo();
		SeekBar bar = info.findViewById(R.id.seekbar);
		waitFor(() -> bar.getProgress() == 30000);
		assertEquals("晨間新聞 導演：陳志明 演員：林雅婷 00:10:00", text(info, R.id.title) + " " + text(info, R.id.director) + " "
				+ text(info, R.id.actor) + " " + text(info, R.id.duration));
		press(KEYCODE_DPAD_RIGHT);
		assertEquals("00:00:30", text(info, R.id.indicator_time));
		press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_LEFT);
		assertEquals("00:00:40", text(info, R.id.indicator_time));
		press(KEYCODE_DPAD_CENTER);
		assertEquals(40000, video.getCurrentPosition());
		assertEquals(View.GONE, info.findViewById(R.id.seek_indicator).getVisibility());

		View detail = info.findViewById(R.id.detail);
		press(KEYCODE_DPAD_UP);
		waitFor(() -> detail.getVisibility() == View.VISIBLE);
		press(KEYCODE_DPAD_RIGHT);
		waitFor(() -> text(info, R.id.title).equals("財經週報"));
		press(KEYCODE_DPAD_CENTER);
		waitFor(() -> uri(video).endsWith("/media/102.mp4"));
		press(KEYCODE_DPAD_DOWN);
		waitFor(() -> detail.getVisibility() == View.GONE);
	}

	@Test
	public void seekKeysStayWithProgramInfoAfterATimelineProgramOpens() throws Exception {
		launch("1", "101");
		video.requestFocusFromTouch();
		press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_UP);
		View info = programInfo();
		View detail = info.findViewById(R.id.detail);
		waitFor(() -> detail.getVisibility() == View.VISIBLE);
		press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
		waitFor(() -> uri(video).endsWith("/media/102.mp4"));
		press(KEYCODE_DPAD_DOWN);
		waitFor(() -> detail.getVisibility() == View.GONE);
		press(KEYCODE_DPAD_RIGHT);
		assertEquals(View.VISIBLE, info.findViewById(R.id.seek_indicator).getVisibility());
	}

	@Test
	public void programInfoPositionFollowsAProgramWithoutAds() throws Exception {
		launch("1", "102");
		waitFor(() -> act.mInsertionAds != null && act.mInsertionAds.isEmpty());
		press(KEYCODE_DPAD_CENTER);
		video.seekTo(30000);
		View info = programInfo();
		waitFor(() -> text(info, R.id.current_position).equals("00:00:30"));
	}

	private View programInfo() {
		return act.getSupportFragmentManager().findFragmentById(R.id.program_info_frame).getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void mainMenuFocusMovesAndOkOpensThePage() throws Exception {
		launch("1", "101");
		press(KEYCODE_MENU);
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
		press(KEYCODE_ENTER);
		Intent page = shadowOf(act).getNextStartedActivity();
		assertEquals(DummyImageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(2, page.getIntExtra("no", -1));
		assertEquals(View.INVISIBLE, act.findViewById(R.id.right_2).getVisibility());
		assertNull(act.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame));
	}
}
