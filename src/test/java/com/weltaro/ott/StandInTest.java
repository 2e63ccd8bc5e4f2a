package com.weltaro.ott;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.weltaro.ott.data.singleton.SGChannels;
import com.weltaro.ott.data.singleton.SGContents;
import com.weltaro.ott.netapi.ApiRequest;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.OttServer;

/**
 * Base of the tests: points the app at the stand-in servers of stubs/ on this machine (content, ads,
 * network check, update file) and waits on the paused main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	protected OttServer server;

	@Before
	public void startServer() {
		// Port 0 lets the system pick a free port; baseUrl and getPort report the one chosen.
		server = new OttServer(0);
		server.start();
		// These are static fields that tests overwrite, so each test sets them afresh.
		ApiRequest.CONTENT_SERVER_URL = server.baseUrl() + "api/";
		ApiRequest.AD_SERVER_URL = server.baseUrl() + "ads/";
		ChannelPlayActivity.NETWORK_CHECK_HOST = "127.0.0.1";
		ChannelPlayActivity.NETWORK_CHECK_PORT = server.getPort();
		BoxChannelPlayActivity.UPDATE_URL = server.baseUrl() + "update/version.txt";
		// The caches are static; expiring them keeps one test's data out of the next.
		SGChannels.forceExpire();
		SGContents.forceExpire();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs the main looper until the condition holds, failing after 10 s; its clock keeps pace with
	 * the real one, which the app's Timers use.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Sleeping and advancing the looper by the same 20 ms keeps its delayed messages in
			// step with the app's Timers, which run on real time.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Waits for a showing dialog whose title or message holds the text. */
	protected static AlertDialog dialog(String text) throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Title and message are joined so the text may match either.
			return d != null && d.isShowing() && (shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage()).contains(text);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks a dialog button and lets the dialog handle it. */
	protected static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idling runs the handler the click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A port on 127.0.0.1 that refuses connections. */
	protected static int refusedPort() throws IOException {
		// Binding to port 0 picks a free port; the socket is closed on return, so nothing listens
		// there and connections are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
