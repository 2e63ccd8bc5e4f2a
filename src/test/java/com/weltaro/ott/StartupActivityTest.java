/*
 * Drives the passcode sign-in under Robolectric and checks three things: the prompt the activity
 * shows, the commands recorded in the inherited server's log, and the "passCode" entry in default
 * shared preferences. A right code is saved, and the activity finishes after starting
 * MainActivity. An empty code brings the server's error dialog, then a fresh prompt. A saved code
 * signs in with no dialog at all.
 */
package com.weltaro.ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Passcode sign-in, from the LAUNCHER activity of the manifest. */
public class StartupActivityTest extends StandInTest {
	/**
	 * All three tests read and seed the same "passCode" key in these preferences, so each test
	 * relies on it starting out unset.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Robolectric records the start of MainActivity instead of running it, so the check waits for
	 * finishing and then inspects the recorded intent.
	 */
	private static void assertOpensMain(Activity a) throws Exception {
		waitFor(a::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rightPasscodeOpensMainActivityAndIsSaved() throws Exception {
		// Resolving through the package manager, rather than naming the class, also checks that
		// the package declares exactly one launcher activity.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.weltaro.ott");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(1, found.size());
		Activity a = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), main).setup().get();
		AlertDialog prompt = dialog("OTT 電視");
		EditText input = (EditText) shadowOf(prompt).getView();
		assertEquals("請輸入通行碼", input.getHint().toString());
		input.setText("1234");
		click(prompt, AlertDialog.BUTTON_POSITIVE);
		assertOpensMain(a);
		assertEquals("1234", prefs().getString("passCode", null));
		assertEquals("authPassCode pass=1234", server.log().get(0));
		// clientId may be any value, but authCode must repeat the passcode that was just accepted.
		assertTrue(server.log().get(1), server.log().get(1).matches("sessionStart clientId=.* authCode=1234"));
	}

	@Test
	public void emptyPasscodeShowsTheServersMessageThenThePromptAgainWhoseCancelCloses() throws Exception {
		Activity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
		click(dialog("OTT 電視"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog error = dialog("通行碼錯誤，請重新輸入");
		assertEquals("通行碼錯誤", shadowOf(error).getTitle().toString());
		click(error, AlertDialog.BUTTON_NEUTRAL);
		AlertDialog again = dialog("OTT 電視");
		assertEquals("", ((EditText) shadowOf(again).getView()).getText().toString());
		// Only the failed authPassCode was logged, so no session was started.
		assertEquals(List.of("authPassCode pass="), server.log());
		assertNull(prefs().getString("passCode", null));
		click(again, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void savedPasscodeSignsInWithoutThePrompt() throws Exception {
		prefs().edit().putString("passCode", "8888").commit();
		Activity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
		assertOpensMain(a);
		// No dialog was built at all, not even one that was later dismissed.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("authPassCode pass=8888", server.log().get(0));
	}
}
