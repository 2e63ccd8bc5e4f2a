/*
 * Runs the app in Robolectric the way a launcher intent would, against the local server. It prints
 * what each screen shows and saves each render as target/NAME.png. phone enters a passcode into
 * the startup dialog. It then either records the error dialog, or follows the started MainActivity
 * through channels, programs and playback. box starts the leanback activity, records the ad
 * player, ends the ad, and records playback. Native graphics mode makes draw produce real pixels
 * for the PNGs.
 */
package com.weltaro.ott;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host, Robolectric, as Android does, against the stand-in servers (README):
 * mvn -q test -Dtest=StartApp#phone [-Dpasscode=1234], or -Dtest=StartApp#box. Prints what the
 * screens show and saves each as target/NAME.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StandInTest {

	@Test
	public void phone() throws Exception {
		// The startup activity is the one the package manager resolves for a launcher intent.
		Activity startup = launch(Intent.CATEGORY_LAUNCHER);
		final AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The prompt's custom view is the passcode EditText.
		EditText input = (EditText) shadowOf(prompt).getView();
		show("passcode", prompt.getWindow().getDecorView(), "dialog: " + shadowOf(prompt).getTitle() + " / " + input.getHint());
		// The -Dpasscode property, or "1234" when it is not set.
		input.setText(System.getProperty("passcode", "1234"));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An accepted passcode finishes the startup, while a rejected one replaces the prompt with
		// another dialog.
		waitFor(() -> startup.isFinishing() || ShadowAlertDialog.getLatestDialog() != prompt);
		if (!startup.isFinishing()) {
			AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			show("passcode_error", error.getWindow().getDecorView(), "dialog: " + shadowOf(error).getTitle() + " / " + shadowOf(error).getMessage());
			return;
		}
		// The intent started after acceptance is used to build the MainActivity.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		final ListView channels = main.findViewById(android.R.id.list);
		// Waits until rows are laid out, not merely until an adapter is set, so the render shows
		// them.
		waitFor(() -> channels.getChildCount() > 0);
		show("phone_channels", main.getWindow().getDecorView(), "channel list: " + rows(channels));
		channels.performItemClick(channels.getChildAt(0), 0, 0);
		final ListView programs = main.findViewById(R.id.program_list);
		waitFor(() -> programs.getChildCount() > 0);
		show("phone_programs", main.getWindow().getDecorView(), "programs: " + rows(programs));
		// The second program's text is passed as the title that playing waits for.
		programs.performItemClick(programs.getChildAt(1), 1, 1);
		playing(main, "phone_playing", ((TextView) programs.getChildAt(1)).getText().toString());
	}

	@Test
	@Config(qualifiers = "w960dp-h540dp-land-television")
	public void box() throws Exception {
		// The activity resolved for the leanback launcher intent.
		Activity box = launch(Intent.CATEGORY_LEANBACK_LAUNCHER);
		final VideoView ad = box.findViewById(R.id.ad_player);
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		show("box_ad", box.getWindow().getDecorView(), "ad player: " + shadowOf(ad).getVideoURIString());
		System.out.println("device: the ad played to its end");
		// Nothing plays under Robolectric, so the ad's completion is fired by hand.
		shadowOf(ad).getOnCompletionListener().onCompletion(new MediaPlayer());
		// An empty title matches any program name.
		playing(box, "box_playing", "");
	}

	private Activity launch(String category) {
		Intent it = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first activity in this package that answers ACTION_MAIN with the category, loaded by
		// its class name.
		String name = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(it, 0).get(0).activityInfo.name;
		try {
			return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), it).setup().get();
		} catch (ClassNotFoundException e) {
			// Turns a missing class into a test failure.
			throw new AssertionError(e);
		}
	}

	private void playing(Activity a, String name, String title) throws Exception {
		final VideoView video = a.findViewById(R.id.video);
		// Both launched activities must be ChannelPlayActivity subclasses, or the cast fails.
		final ChannelPlayActivity p = (ChannelPlayActivity) a;
		// the program picked or on air plays, not the one before it
		waitFor(() -> p.mCurrentProgram != null && p.mCurrentProgram.getUrl().equals(shadowOf(video).getVideoURIString())
				&& text(a, R.id.program_name).contains(title));
		show(name, a.getWindow().getDecorView(), "channel popup: " + text(a, R.id.chno) + " " + text(a, R.id.program_name)
				+ "\nvideo: " + shadowOf(video).getVideoURIString() + "\nlog:\n" + text(a, R.id.log));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String rows(ListView list) {
		// Only the laid-out children are read, which means the rows on screen rather than the
		// whole adapter.
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			b.append("\n  ").append(((TextView) list.getChildAt(i)).getText());
		return b.toString();
	}

	private static void show(String name, View root, String what) throws Exception {
		// At least 1 × 1, because createBitmap rejects a zero width or height for a view not yet
		// laid out.
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The path is relative to the working directory, so target/ must already exist, as it does
		// under Maven.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + name + " (target/" + name + ".png)\n" + what);
	}
}
