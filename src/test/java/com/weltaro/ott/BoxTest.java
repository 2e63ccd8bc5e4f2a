/*
 * Base of the box tests: launch starts BoxChannelPlayActivity from the leanback home Intent, after
 * checking that the package manager resolves that Intent to it, and keeps the controller, the
 * activity and both VideoViews in fields the subclasses share. Keys go through dispatchKeyEvent as
 * down and up pairs, with the main looper drained after each. The controller is torn down after
 * every test.
 */
package com.weltaro.ott;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Box screens: BoxChannelPlayActivity started as the TV home starts it, keys sent as the remote sends them. */
@Config(qualifiers = "television")
public abstract class BoxTest extends StandInTest {
	protected ActivityController<BoxChannelPlayActivity> ctl;
	protected BoxChannelPlayActivity act;
	protected VideoView video, ad;

	/** Starts the box; with a program it resumes there, the last ad just played, and waits for the player to get it. */
	protected void launch(String ch, String program) throws Exception {
		// Storing now under last_ad_played keeps the preload ad away, and last_ch with
		// last_program_id make the box resume that program; with a null program nothing is written
		// and a fresh box shows the preload ad.
		if (program != null)
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putLong("last_ad_played", System.currentTimeMillis())
					.putString("last_ch", ch).putString("last_program_id", program).commit();
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage("com.weltaro.ott");
		assertEquals(BoxChannelPlayActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(home, 0).activityInfo.name);
		ctl = Robolectric.buildActivity(BoxChannelPlayActivity.class, home).setup();
		act = ctl.get();
		video = act.findViewById(R.id.video);
		ad = act.findViewById(R.id.ad_player);
		if (program != null)
			waitFor(() -> uri(video) != null && act.mCurrentProgram.getId().equals(program));
	}

	@After
	public void closeBox() {
		// Exceptions in teardown are swallowed, so they can't mask the test's own result.
		try {
			if (ctl != null)
				ctl.pause().stop().destroy();
		} catch (RuntimeException ignored) {
		}
	}

	/** Each key pressed and released through the activity's dispatch. */
	protected static void press(Activity a, int... codes) {
		for (int code : codes) {
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			// Idling runs what the key posted to the main thread before the next key is sent.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected void press(int... codes) {
		press(act, codes);
	}

	protected static String uri(VideoView v) {
		return shadowOf(v).getVideoURIString();
	}

	protected String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	protected static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// ISO-8859-1 maps each byte to one char, so byte counts and ASCII playlist text come
			// through unchanged.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}
}
