package com.weltaro.ott;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

/** Adaptive HLS: an .m3u8 program goes through the local pipe; the test is the player. */
public class BoxHlsTest extends BoxTest {
	@Test
	public void playerReadsTheVirtualStreamThroughThePipe() throws Exception {
		launch("2", "201");
		String upstream = server.baseUrl() + "hls/201/master.m3u8";
		// The player gets a local address carrying the upstream master playlist URL-encoded.
		Matcher local = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/playlist\\.m3u8\\?url=(.*)").matcher(uri(video));
		assertTrue(uri(video), local.matches());
		assertEquals(URLEncoder.encode(upstream, "UTF-8"), local.group(2));
		// A port other than the stub server's shows the stream goes through the local pipe.
		assertNotEquals(server.getPort(), Integer.parseInt(local.group(1)));

		String playlist = get(uri(video));
		String pipe = "http://localhost:" + local.group(1) + "/streaming?seq=";
		// Four 10 s segments, seq 0 to 3, all pointing at the pipe.
		for (int seq = 0; seq < 4; seq++)
			assertTrue(playlist, playlist.contains("#EXTINF:10.0,\n" + pipe + seq + "\n"));
		assertFalse(playlist.contains("seq=4"));

		// the first segment comes at the lowest variant, the next at what its measured speed affords
		assertTrue(get(pipe + 0).startsWith("seg v200000 #0 of 201\n"));
		waitFor(() -> text(R.id.log).contains("Segment 0: 5000 bytes"));
		Matcher speed = Pattern.compile("Segment 0: 5000 bytes in \\d+ ms, (\\d+) kbps").matcher(text(R.id.log));
		assertTrue(speed.find());
		// At 800 kbps or more segment 1 comes from the v800000 variant, otherwise it stays at
		// v200000.
		String variant = Long.parseLong(speed.group(1)) >= 800 ? "v800000" : "v200000";
		assertTrue(get(pipe + 1).startsWith("seg " + variant + " #1 of 201\n"));

		// the player asks for a segment not fetched ahead: the video waits for it
		video.start();
		assertTrue(get(pipe + 3).matches("(?s)seg v\\d+ #3 of 201\n.*"));
		// The log must show the request for seq 3, then the buffer running out, then refilling, in
		// that order.
		waitFor(() -> text(R.id.log).matches("(?s).*GET /streaming\\?seq=3\n.*Buffer exhausted.*Buffer charged.*"));
		ShadowVideoView player = shadowOf(video);
		// The video was paused while the buffer refilled, then started again.
		assertEquals(ShadowVideoView.PAUSE, player.getPrevVideoState());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
	}
}
