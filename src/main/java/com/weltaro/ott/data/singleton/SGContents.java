package com.weltaro.ott.data.singleton;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.weltaro.ott.CLog;
import com.weltaro.ott.data.CChannelContent;
import com.weltaro.ott.data.CProgram;
import com.weltaro.ott.data.CSchedule;
import com.weltaro.ott.netapi.ApiRequest;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cache of each channel's content from {@link ApiRequest#getVideoList(String)}. Requests are served
 * by a single background thread and their callbacks posted to the main thread, so callbacks arrive
 * in request order. A refetch that brings content different from the cached one is announced to
 * the content change listeners.
 */
public class SGContents {

	/**
	 * How long a fetched channel content stays valid.
	 */
	private static final long EXPIRE_PERIOD = 10 * 60 * 1000; // 10 minutes

	/**
	 * One worker thread: requests run one after another, so a second request for a channel being
	 * fetched finds it cached, and the callbacks are posted in request order.
	 */
	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Guarded by SGContents.class. Expired entries stay, so a refetch can be compared with them.
	 */
	private static final HashMap<String, Entry> sCache = new HashMap<String, Entry>();

	/**
	 * Iteration works on a snapshot, so a listener may remove itself from inside its callback.
	 */
	private static final CopyOnWriteArrayList<OnContentChangeListener> sListeners = new CopyOnWriteArrayList<OnContentChangeListener>();

	public interface CBContentRequest {
		void execute(CChannelContent content);
	}

	public interface OnContentChangeListener {
		void onContentChange(String chno, CChannelContent content);
	}

	private static class Entry {
		final CChannelContent content;
		final String signature;
		long expireAt;

		Entry(CChannelContent content, String signature) {
			this.content = content;
			this.signature = signature;
			this.expireAt = SystemClock.elapsedRealtime() + EXPIRE_PERIOD;
		}
	}

	private SGContents() {
	}

	/**
	 * Answers the content of channel chno, never null: when nothing could be fetched it has no
	 * programs. A null callback only fills the cache.
	 */
	public static void requestContent(final String chno, final CBContentRequest cb) {
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Entry cached;
				boolean valid;
				synchronized (SGContents.class) {
					cached = sCache.get(chno);
					// Uses elapsedRealtime, so wall clock changes do not affect expiry.
					valid = cached != null && SystemClock.elapsedRealtime() < cached.expireAt;
				}
				if (valid) {
					// A valid hit never counts as a change, so listeners hear nothing.
					deliver(chno, cached.content, false, cb);
					return;
				}

				CChannelContent fetched = new ApiRequest().getVideoList(chno);
				CChannelContent result = fetched;
				boolean changed = false;
				// Empty content goes to the callback as it is. The old entry, if any, is kept for
				// later comparison.
				if (fetched.getPrograms().size() == 0) {
					// Empty content is not cached, so the next request tries again.
					CLog.w("No programs fetched for ch#" + chno);
				} else {
					String signature = signature(fetched);
					synchronized (SGContents.class) {
						// The cached entry may be expired. It is still compared, so a refetch of
						// the same content does not notify listeners.
						if (cached != null && cached.signature.equals(signature)) {
							// Unchanged: the cached object stays, so callers keep seeing the same
							// instances.
							cached.expireAt = SystemClock.elapsedRealtime() + EXPIRE_PERIOD;
							result = cached.content;
						} else {
							// The first fetch for a channel is not a change. Listeners hear only
							// about content that replaces cached content.
							changed = cached != null;
							sCache.put(chno, new Entry(fetched, signature));
						}
					}
				}
				deliver(chno, result, changed, cb);
			}
		});
	}

	/**
	 * Marks every cached content as expired, so the next request for each channel fetches it again.
	 */
	public static synchronized void forceExpire() {
		for (Entry e : sCache.values())
			e.expireAt = Long.MIN_VALUE;
	}

	/**
	 * Adding a listener already registered does nothing. Listeners are called on the main thread.
	 */
	public static void addOnContentChangeListener(OnContentChangeListener l) {
		sListeners.addIfAbsent(l);
	}

	public static void removeOnContentChangeListener(OnContentChangeListener l) {
		sListeners.remove(l);
	}

	/**
	 * Posts to the main thread the change listeners (when changed), then the callback.
	 */
	private static void deliver(final String chno, final CChannelContent content, final boolean changed,
			final CBContentRequest cb) {
		// There is nobody to tell, so nothing is posted.
		if (!changed && cb == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Listeners run before the callback, in the same main-thread message.
				if (changed)
					for (OnContentChangeListener l : sListeners)
						l.onContentChange(chno, content);
				if (cb != null)
					cb.execute(content);
			}
		});
	}

	/**
	 * The programs' and schedule's JSON, used to tell whether a refetch changed anything.
	 */
	private static String signature(CChannelContent content) {
		StringBuilder sb = new StringBuilder();
		List<CProgram> programs = content.getPrograms();
		for (CProgram p : programs)
			sb.append(p.toJSONString()).append('\n');
		// The blank line marks where the programs end. The same JSON lines split differently
		// between programs and schedule therefore give different signatures.
		sb.append('\n');
		for (CSchedule s : content.getSchedule())
			sb.append(s.toJSONString()).append('\n');
		return sb.toString();
	}
}
