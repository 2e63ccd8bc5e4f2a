/*
 * Checks the channel browse grid the main menu opens and the page map of the picture activity. The
 * menu is driven on the play activity only to capture the started Intent, because Robolectric
 * records started activities without launching them; the browse activity is then built from that
 * Intent. Grid slots are found by view ids counting from 34 in channel order, and each thumbnail
 * is checked against the first schedule entry the test server returns for that channel.
 */
package com.weltaro.ott;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.weltaro.ott.netapi.ApiRequest;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The channel browse grid the main menu opens, and the picture pages. */
public class BoxBrowsePagesTest extends BoxTest {
	@Test
	@Config(qualifiers = "+xhdpi")
	public void browseGridShowsOnAirThumbnailsFocusesTheChannelAndSlides() throws Exception {
		launch("3", "301");
		press(KEYCODE_MENU, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(BrowseChannelActivity.class.getName(), intent.getComponent().getClassName());
		BrowseChannelActivity b = Robolectric.buildActivity(BrowseChannelActivity.class, intent).setup().get();
		String[] nos = { "1", "2", "3", "8" }, names = { "01 新聞台", "02 電影台", "03 綜藝台", "08 活動台" };
		// A non-null image URL on the last slot, id 37, means all four slots are built; id 38
		// being absent shows the grid holds exactly these four channels.
		waitFor(() -> b.findViewById(34 + nos.length - 1) != null
				&& ((NetworkImageView) b.findViewById(34 + nos.length - 1).findViewById(R.id.image)).getImageURL() != null);
		assertNull(b.findViewById(34 + nos.length));
		for (int i = 0; i < nos.length; i++) {
			View slot = b.findViewById(34 + i);
			assertEquals(names[i], ((TextView) slot.findViewById(R.id.text)).getText().toString());
			String onAir = new JSONObject(get(server.baseUrl() + "api/GetVideoList?channel_no=" + nos[i]))
					.getJSONArray("schedule").getJSONObject(0).getString("video_id");
			assertEquals(server.baseUrl() + "img/" + onAir + ".png", ((NetworkImageView) slot.findViewById(R.id.image)).getImageURL());
			// Index 2 is channel 3, the one playing, so it alone gets the focused width, and id 36
			// the focused font size.
			int width = b.getResources().getDimensionPixelSize(i == 2 ? R.dimen.bchf_slot_width : R.dimen.bch_slot_width);
			assertEquals(width, slot.getLayoutParams().width);
		}
		assertEquals(b.getResources().getDimension(R.dimen.bchf_font_size), ((TextView) b.findViewById(36).findViewById(R.id.text)).getTextSize(), 0.5f);

		View prev = b.findViewById(R.id.prev_chs), chs = b.findViewById(R.id.chs), next = b.findViewById(R.id.next_chs);
		// The next page is checked loaded, with 15 children, before sliding.
		waitFor(() -> ((ViewGroup) next).getChildCount() == 15);
		press(b, KEYCODE_DPAD_RIGHT);
		// Each row moves by 1000 px: prev from -1000 to -2000, chs from 0 to -1000, next from 1200
		// to 200; Left puts all three back.
		waitFor(() -> prev.getX() == -2000 && chs.getX() == -1000 && next.getX() == 200);
		press(b, KEYCODE_DPAD_LEFT);
		waitFor(() -> prev.getX() == -1000 && chs.getX() == 0 && next.getX() == 1200);
	}

	@Test
	public void browseGridWithoutChannelsStaysUp() throws Exception {
		// A port nothing listens on makes the channel request fail; the grid must still lay out,
		// prev_chs reaching -1000 as in the loaded case.
		ApiRequest.CONTENT_SERVER_URL = "http://127.0.0.1:" + refusedPort() + "/api/";
		BrowseChannelActivity b = Robolectric.buildActivity(BrowseChannelActivity.class).setup().get();
		waitFor(() -> b.findViewById(R.id.prev_chs).getX() == -1000);
	}

	@Test
	public void picturePagesFollowTheirMap() throws Exception {
		// The picture activity opens at page 6, given by the no extra.
		DummyImageActivity d = Robolectric.buildActivity(DummyImageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DummyImageActivity.class).putExtra("no", 6)).setup().get();
		// the page number, since Robolectric's ViewAnimator shadow leaves ImageSwitcher's next view wrong
		Field page = DummyImageActivity.class.getDeclaredField("cursor");
		page.setAccessible(true);
		// Each pair is a key and the page it must lead to: OK on 6 goes to 21 and Back returns to
		// 6, digits jump to sub-pages (1 on 8 gives 11, 4 on 8 gives 19), Back from a sub-page
		// returns to where it was entered, and Left on 15 stays on 15.
		int[][] steps = { { KEYCODE_DPAD_CENTER, 21 }, { KEYCODE_BACK, 6 }, { KEYCODE_DPAD_RIGHT, 7 }, { KEYCODE_DPAD_RIGHT, 8 },
				{ KEYCODE_1, 11 }, { KEYCODE_DPAD_RIGHT, 12 }, { KEYCODE_BACK, 8 }, { KEYCODE_4, 19 }, { KEYCODE_BACK, 8 },
				{ KEYCODE_DPAD_LEFT, 7 }, { KEYCODE_DPAD_LEFT, 6 }, { KEYCODE_DPAD_LEFT, 5 }, { KEYCODE_2, 16 },
				{ KEYCODE_DPAD_LEFT, 15 }, { KEYCODE_DPAD_LEFT, 15 }, { KEYCODE_DPAD_RIGHT, 16 }, { KEYCODE_BACK, 5 } };
		for (int[] step : steps) {
			press(d, step[0]);
			assertEquals(step[1], page.getInt(d));
			// No Back inside the map may finish the activity.
			assertFalse(d.isFinishing());
		}
		// Back from page 5, the start of the last step, finishes the activity.
		press(d, KEYCODE_BACK);
		assertTrue(d.isFinishing());
	}
}
