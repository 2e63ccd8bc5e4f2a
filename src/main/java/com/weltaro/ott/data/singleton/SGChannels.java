package com.weltaro.ott.data.singleton;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.weltaro.ott.CLog;
import com.weltaro.ott.data.CChannel;
import com.weltaro.ott.netapi.ApiRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cache of the channel list from {@link ApiRequest#getChannelList()}. Requests are served one at a
 * time, in request order, by a single background thread that fetches the list only when the cache
 * is empty or expired; callbacks run on the main thread.
 */
public class SGChannels {

	/**
	 * How long a fetched channel list stays valid.
	 */
	private static final long EXPIRE_PERIOD = 10 * 60 * 1000; // 10 minutes

	/**
	 * One worker thread: a request arriving while a fetch runs waits behind it and then finds the
	 * list cached, so concurrent requests never start several fetches.
	 */
	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

	// Guarded by SGChannels.class: written on the worker thread, cleared by forceExpire().
	private static List<CChannel> sChannels;
	/**
	 * Compared with SystemClock.elapsedRealtime(), so a change of the wall clock does not expire
	 * or extend the list.
	 */
	private static long sExpireAt;

	public interface CBChannelListRequest {
		void execute(ArrayList<CChannel> channels);
	}

	public interface CBChannelNoListRequest {
		void execute(ArrayList<String> channelNos);
	}

	private SGChannels() {
	}

	/**
	 * Answers the channel list, empty when none could be fetched. A null callback only fills the
	 * cache.
	 */
	public static void requestChannels(final CBChannelListRequest cb) {
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// This may block on the network, which is acceptable only because it runs on the
				// worker thread.
				final ArrayList<CChannel> channels = getChannels();
				if (cb != null)
					postToMain(new Runnable() {
						@Override
						public void run() {
							cb.execute(channels);
						}
					});
			}
		});
	}

	/**
	 * Answers the channel numbers in list order, empty when none could be fetched. A null callback
	 * only fills the cache.
	 */
	public static void requestChannelNoList(final CBChannelNoListRequest cb) {
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> channelNos = new ArrayList<String>();
				// Reads a copy, so the numbers match one consistent list even if the cache is
				// replaced.
				for (CChannel ch : getChannels())
					channelNos.add(ch.getNo());
				if (cb != null)
					postToMain(new Runnable() {
						@Override
						public void run() {
							cb.execute(channelNos);
						}
					});
			}
		});
	}

	/**
	 * Drops the cached list, so the next request fetches it again.
	 */
	public static synchronized void forceExpire() {
		sChannels = null;
	}

	/**
	 * Runs on the worker thread. Every caller gets its own copy of the list, so a callback that
	 * changes it does not change the cache.
	 */
	private static ArrayList<CChannel> getChannels() {
		synchronized (SGChannels.class) {
			// forceExpire() clears only sChannels. sExpireAt is left as it is, and the null check
			// alone forces the refetch.
			if (sChannels != null && SystemClock.elapsedRealtime() < sExpireAt)
				return new ArrayList<CChannel>(sChannels);
		}

		// The fetch runs outside the lock, so forceExpire() never waits for the network. A
		// forceExpire() made during the fetch is then overwritten by the fetched list.
		List<CChannel> fetched = new ApiRequest().getChannelList();
		if (fetched.size() == 0) {
			// An empty answer is not cached, so the next request tries again.
			CLog.w("No channels fetched");
			return new ArrayList<CChannel>();
		}

		synchronized (SGChannels.class) {
			sChannels = fetched;
			sExpireAt = SystemClock.elapsedRealtime() + EXPIRE_PERIOD;
		}
		return new ArrayList<CChannel>(fetched);
	}

	private static void postToMain(Runnable r) {
		// Callbacks run later, in the order they were posted.
		new Handler(Looper.getMainLooper()).post(r);
	}
}
