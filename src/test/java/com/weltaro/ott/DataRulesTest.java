/*
 * Checks the data rules that the screens build on, against the local server. The SGChannels and
 * SGContents caches serve repeat requests until forceExpire. ApiRequest turns non-JSON or refused
 * answers into empty results. CLog times intervals per thread and stays silent when not
 * debuggable. NetSpeedDetector's readout is checked under a shadowed TrafficStats that reports a
 * fixed rate. Requests are counted from the server's log, and any swapped
 * ApiRequest.CONTENT_SERVER_URL is reset by the base class before the next test.
 */
package com.weltaro.ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.TrafficStats;

import com.weltaro.ott.data.CChannel;
import com.weltaro.ott.data.CChannelContent;
import com.weltaro.ott.data.singleton.SGChannels;
import com.weltaro.ott.data.singleton.SGContents;
import com.weltaro.ott.netapi.ApiRequest;
import com.weltaro.ott.netapi.NetSpeedDetector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/** The remaining ApiRequest calls and the rules the screens rest on: the SG caches, ApiRequest's bad answers, CLog, the speed readout. */
public class DataRulesTest extends StandInTest {
	/**
	 * Counts the log lines whose first space-separated word is the command, so "GetChannelList
	 * ..." counts toward "GetChannelList".
	 */
	private long sent(String command) {
		return server.log().stream().filter(l -> l.split(" ")[0].equals(command)).count();
	}

	@Test
	public void channelListIsCachedTillForceExpireButAnEmptyAnswerIsNot() throws Exception {
		List<List<String>> got = new CopyOnWriteArrayList<>();
		String url = ApiRequest.CONTENT_SERVER_URL;
		// The first request fails, so its empty list is delivered (got[0] is []) but not cached,
		// and the next request goes to the server.
		ApiRequest.CONTENT_SERVER_URL = "http://127.0.0.1:" + refusedPort() + "/api/";
		SGChannels.requestChannelNoList(got::add);
		waitFor(() -> got.size() == 1);
		ApiRequest.CONTENT_SERVER_URL = url;
		// The second request and requestChannels share a single fetch: only one GetChannelList
		// reaches the server for both.
		SGChannels.requestChannelNoList(got::add);
		SGChannels.requestChannels(chs -> got.add(chs.stream().map(CChannel::getNo).collect(Collectors.toList())));
		waitFor(() -> got.size() == 3);
		assertEquals(List.of(List.of(), List.of("1", "2", "3", "8"), List.of("1", "2", "3", "8")), got);
		assertEquals(1, sent("GetChannelList"));
		// After expiry the next request fetches again, which brings the count to 2.
		SGChannels.forceExpire();
		SGChannels.requestChannelNoList(got::add);
		waitFor(() -> got.size() == 4);
		assertEquals(2, sent("GetChannelList"));
	}

	@Test
	public void contentIsCachedTillForceExpireAndOnlyAChangedRefetchIsAnnounced() throws Exception {
		List<CChannelContent> got = new CopyOnWriteArrayList<>();
		List<Object> notices = new CopyOnWriteArrayList<>();
		SGContents.OnContentChangeListener l = (chno, content) -> notices.addAll(List.of(chno, content));
		// The two requests for "3" yield the same object from the cache, and only two GetVideoList
		// calls are sent.
		SGContents.requestContent("3", got::add);
		SGContents.requestContent("3", got::add);
		SGContents.requestContent("1", got::add);
		waitFor(() -> got.size() == 3);
		assertSame(got.get(0), got.get(1));
		assertEquals(2, sent("GetVideoList"));
		// The listener is added only after the first fill, so the initial fetches raise no
		// notices.
		SGContents.addOnContentChangeListener(l);
		try {
			SGContents.forceExpire();
			new ApiRequest().vote("e1", "p1"); // changes the popularity of program 101's event
			// After expiry, channel 3 is fetched again but its content is unchanged, so the cached
			// instance is kept and no notice is sent.
			SGContents.requestContent("3", got::add);
			waitFor(() -> got.size() == 4);
			assertSame(got.get(0), got.get(3));
			assertEquals(List.of(), notices);
			// Channel 1's content differs after the vote, so a new object replaces the cached one
			// and the change is announced.
			SGContents.requestContent("1", got::add);
			waitFor(() -> got.size() == 5);
			assertNotSame(got.get(2), got.get(4));
			assertEquals(4, sent("GetVideoList"));
		} finally {
			SGContents.removeOnContentChangeListener(l);
		}
		// The notice carries the channel number and the new content object, and came for channel 1
		// alone.
		assertEquals(List.of("1", got.get(4)), notices);
	}

	@Test
	public void goodieListHoldsTheGoodieChannels() {
		assertEquals(List.of("3", "8"), new ApiRequest().getGoodieList().stream().map(CChannel::getNo).collect(Collectors.toList()));
	}

	@Test
	public void aNonJsonOrFailedAnswerGivesEmptyResults() throws Exception {
		// The img/ path answers with something other than JSON, and the second URL refuses
		// connections. Both give the same empty results.
		for (String url : new String[] { server.baseUrl() + "img/", "http://127.0.0.1:" + refusedPort() + "/" }) {
			ApiRequest.CONTENT_SERVER_URL = url;
			assertTrue(new ApiRequest().getChannelList().isEmpty());
			assertTrue(new ApiRequest().getVideoList("1").getPrograms().isEmpty());
			assertNull(new ApiRequest().getEventInfo("e1"));
			assertEquals("Error while parsing response", new ApiRequest().authPassCode("1234"));
		}
	}

	@Test
	public void clogMeasuresIntervalsPerThreadAndLogsOnlyWhenDebuggable() throws Exception {
		// A one-element array lets the lambda running on the other thread hand its result back.
		Long[] first = new Long[1];
		Thread t = new Thread(() -> first[0] = CLog.logInterval("a"));
		t.start();
		t.join();
		// The first call on a thread that has no earlier mark returns -1.
		assertEquals(-1L, (long) first[0]);
		CLog.logInterval("b");
		Thread.sleep(50);
		// "b" sets this thread's mark, and "c" 50 ms later returns the elapsed milliseconds, at
		// least 50.
		assertTrue(CLog.logInterval("c") >= 50);
		CLog.w("shown");
		// While this is off, w logs nothing and logInterval returns -1. The finally block turns it
		// back on for later tests.
		CLog.setDebuggale(false);
		try {
			CLog.w("hidden");
			assertEquals(-1L, (long) CLog.logInterval("d"));
		} finally {
			CLog.setDebuggale(true);
		}
		// The message logged for "shown" carries a trailing space, and "hidden" never reaches the
		// log.
		assertEquals(List.of("shown "), ShadowLog.getLogsForTag(CLog.getTag()).stream()
				.map(i -> i.msg).filter(m -> m.startsWith("shown") || m.startsWith("hidden")).collect(Collectors.toList()));
	}

	/** The media server receives 1.5 Mibit a second from sStart on; before that its counter is unsupported. */
	@Implements(TrafficStats.class)
	public static class SteadyTraffic {
		/**
		 * Volatile because the test sets it while the detector's thread reads it through the
		 * shadow.
		 */
		static volatile long sStart = System.currentTimeMillis();

		@Implementation
		protected static long getUidRxBytes(int uid) {
			long now = System.currentTimeMillis();
			// 196608 bytes a second is 1.5 × 1024 × 1024 / 8. After 2000 ms, for example, this
			// gives 393216 bytes.
			return now < sStart ? TrafficStats.UNSUPPORTED : (now - sStart) * 196608 / 1000;
		}
	}

	@Test
	@Config(shadows = SteadyTraffic.class)
	public void speedReadoutIsTheSteadyRateOnceTheWindowFills() throws Exception {
		List<String> ticks = new CopyOnWriteArrayList<>();
		NetSpeedDetector d = new NetSpeedDetector(ticks::add);
		assertEquals(0, d.getCurrentSpeed());
		d.start();
		try {
			// The first tick is left out, because the window is not yet full. The five after it
			// show the steady rate.
			waitFor(() -> ticks.size() == 6);
		} finally {
			d.stop();
		}
		assertEquals(List.of("1Mbps", "1Mbps", "1Mbps", "1Mbps", "1Mbps"), ticks.subList(1, 6));

		// unsupported for three ticks, then the steady rate: read once the window holds four counts
		ticks.clear();
		// The counter stays unsupported for the first 2.5 s of the new detector.
		SteadyTraffic.sStart = System.currentTimeMillis() + 2500;
		d = new NetSpeedDetector(ticks::add).start();
		try {
			waitFor(() -> ticks.size() == 9);
		} finally {
			d.stop();
		}
		assertEquals(List.of("1Mbps", "1Mbps", "1Mbps"), ticks.subList(6, 9));
	}
}
