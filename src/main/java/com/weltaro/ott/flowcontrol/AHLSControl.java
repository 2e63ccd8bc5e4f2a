package com.weltaro.ott.flowcontrol;

import com.weltaro.ott.CLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

/**
 * Adaptive HLS through the pipe: the player gets a VirtualStream of the upstream playlist, and each
 * local segment is relayed from the variant that the measured download speed affords, with the
 * next segment fetched ahead.
 */
public class AHLSControl extends PipeControl {
	private static final String PLAYLIST_TYPE = "application/vnd.apple.mpegurl";
	private static final String SEGMENT_TYPE = "video/MP2T";
	private static final String SEGMENT_PATH = "/streaming";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;
	/**
	 * "(?:^|,)" matches only at the start of an attribute, so AVERAGE-BANDWIDTH=... is not read as
	 * BANDWIDTH.
	 */
	private static final Pattern BANDWIDTH = Pattern.compile("(?:^|,)BANDWIDTH=(\\d+)");

	private final Object mPlaylistLock = new Object();
	private String mPlaylistUrl;
	private String mPlaylist;
	/** Variants by ascending bandwidth; null until the playlist is loaded. */
	private volatile List<Variant> mVariants;
	private Variant mCurrentVariant;
	/** Speed of the last segment download in bits/s; 0 before the first one. */
	private volatile long mSpeed = 0;
	/** Segments fetched or being fetched, by seq; only the requested one and the next are kept. */
	private final Map<Integer, FutureTask<Download>> mSegments = new HashMap<Integer, FutureTask<Download>>();

	public AHLSControl(PipeCallback callback) {
		super(callback);
	}

	@Override
	protected void serve(HttpRequest request, HttpResponse response, HttpContext context) {
		String path = getPath(request);

		if (path.endsWith(".m3u8"))
			servePlaylist(getQueryParameter(request, URL_PARAMETER), response);
		else if (path.equals(SEGMENT_PATH))
			serveSegment(getQueryParameter(request, "seq"), response);
		else
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
	}

	private void servePlaylist(String url, HttpResponse response) {
		if (url == null) {
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			return;
		}

		String playlist;
		try {
			playlist = loadPlaylist(url);
		} catch (IOException e) {
			CLog.e("Error when loading playlist " + url, e);
			writeLog("Playlist failed: " + e.getMessage());
			response.setStatusCode(HttpStatus.SC_BAD_GATEWAY);
			return;
		}

		response.setStatusCode(HttpStatus.SC_OK);
		response.setEntity(new StringEntity(playlist, ContentType.create(PLAYLIST_TYPE, "UTF-8")));

		// The player reads the first segment next.
		synchronized (mSegments) {
			// loadPlaylist() empties the map when it loads a new URL, so a new playlist always
			// starts the fetch of segment 0.
			if (mSegments.isEmpty())
				fetchAhead(0);
		}
	}

	/**
	 * Reads the upstream playlist and its variants once, and returns the local playlist made from
	 * the lowest variant.
	 */
	private String loadPlaylist(String url) throws IOException {
		synchronized (mPlaylistLock) {
			// For the same URL the upstream playlist is not read again.
			if (mPlaylist != null && url.equals(mPlaylistUrl))
				return mPlaylist;

			Download top = download(url);
			List<Variant> variants = loadVariants(top.url, top.text());
			if (variants.isEmpty())
				throw new IOException("No playable stream in " + url);

			// Fetched segments belong to the old variants. The lock order is mPlaylistLock, then
			// mSegments.
			synchronized (mSegments) {
				mSegments.clear();
			}
			mVariants = variants;
			mPlaylistUrl = url;
			// Local seq values index the segments of this lowest variant.
			mPlaylist = new VirtualStream(variants.get(0).stream, mPipePort).build();
			writeLog("Playlist: " + variants.size() + " variant(s), " + variants.get(0).stream.getMedias().size() + " segments");
			return mPlaylist;
		}
	}

	/**
	 * A master playlist gives one variant per #EXT-X-STREAM-INF, each with its media playlist read;
	 * a media playlist is its own single variant.
	 */
	private List<Variant> loadVariants(String url, String text) throws IOException {
		List<Variant> variants = new ArrayList<Variant>();

		if (!text.contains("#EXT-X-STREAM-INF")) {
			Stream stream = new Stream(url, text);
			if (!stream.getMedias().isEmpty())
				variants.add(new Variant(0, stream));
			return variants;
		}

		// -1 means no #EXT-X-STREAM-INF is pending. A URI line that does not follow one is
		// ignored.
		long bandwidth = -1;
		for (String raw : text.split("\r?\n")) {
			String line = raw.trim();

			if (line.startsWith("#EXT-X-STREAM-INF:")) {
				// A missing BANDWIDTH gives 0, so that variant sorts first and any measured speed
				// can afford it.
				bandwidth = parseBandwidth(line.substring(line.indexOf(':') + 1));
			} else if (line.length() > 0 && !line.startsWith("#") && bandwidth >= 0) {
				String variantUrl = Stream.resolve(url, line);
				try {
					Download media = download(variantUrl);
					Stream stream = new Stream(media.url, media.text());
					if (!stream.getMedias().isEmpty())
						variants.add(new Variant(bandwidth, stream));
				} catch (IOException e) {
					// A failing variant is skipped and the others are kept. If all fail,
					// loadPlaylist() throws.
					CLog.w("Error when loading variant " + variantUrl, e);
					writeLog("Variant " + bandwidth + " bps failed: " + e.getMessage());
				}
				bandwidth = -1;
			}
		}

		// Collections.sort is stable, so variants with equal bandwidth keep their playlist order.
		Collections.sort(variants, new Comparator<Variant>() {
			@Override
			public int compare(Variant a, Variant b) {
				return a.bandwidth < b.bandwidth ? -1 : (a.bandwidth == b.bandwidth ? 0 : 1);
			}
		});
		return variants;
	}

	/**
	 * The BANDWIDTH attribute of an attribute list, 0 when it has none.
	 */
	private static long parseBandwidth(String attributes) {
		Matcher m = BANDWIDTH.matcher(attributes);
		return m.find() ? Long.parseLong(m.group(1)) : 0;
	}

	private void serveSegment(String seqValue, HttpResponse response) {
		List<Variant> variants = mVariants;
		int seq;
		try {
			// Integer.parseInt(null) also throws NumberFormatException, so a request without seq
			// gets 400.
			seq = Integer.parseInt(seqValue);
		} catch (NumberFormatException e) {
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}
		// The local playlist lists the segments of the lowest variant.
		if (variants == null || seq < 0 || seq >= variants.get(0).stream.getMedias().size()) {
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			return;
		}

		FutureTask<Download> task;
		synchronized (mSegments) {
			// The map keeps only seq and seq + 1. After a seek, the fetches for other positions
			// are dropped from it.
			task = fetchAhead(seq);
			Iterator<Integer> keys = mSegments.keySet().iterator();
			while (keys.hasNext()) {
				int key = keys.next();
				if (key != seq && key != seq + 1)
					keys.remove();
			}
		}

		// A fetch that is not done means the player waits. Charged is reported only after a
		// successful wait.
		boolean exhausted = !task.isDone();
		if (exhausted)
			notifyBufferExhausted();

		Download segment = null;
		try {
			segment = task.get();
		} catch (ExecutionException e) {
			CLog.w("Error when fetching segment " + seq, e.getCause());
			writeLog("Segment " + seq + " failed: " + e.getCause().getMessage());
			// Dropped so that a new request for it fetches it again.
			synchronized (mSegments) {
				// Removed only if it is still this task, so a newer fetch for seq is not dropped.
				if (mSegments.get(seq) == task)
					mSegments.remove(seq);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Null after a failed fetch or an interrupt.
		if (segment == null) {
			response.setStatusCode(HttpStatus.SC_BAD_GATEWAY);
			return;
		}
		if (exhausted)
			notifyBufferCharged();

		synchronized (mSegments) {
			// Prefetch. fetchAhead() starts nothing past the last segment.
			fetchAhead(seq + 1);
		}

		response.setStatusCode(HttpStatus.SC_OK);
		response.setEntity(new ByteArrayEntity(segment.data, ContentType.create(SEGMENT_TYPE)));
	}

	/**
	 * Returns the fetch of segment seq, starting it on a background thread unless it is already
	 * there. Callers hold the lock of mSegments.
	 */
	private FutureTask<Download> fetchAhead(final int seq) {
		FutureTask<Download> task = mSegments.get(seq);
		List<Variant> variants = mVariants;
		// Past the last segment of the lowest variant this returns null and starts nothing.
		if (task != null || variants == null || seq >= variants.get(0).stream.getMedias().size())
			return task;

		task = new FutureTask<Download>(new Callable<Download>() {
			@Override
			public Download call() throws IOException {
				return fetchSegment(seq);
			}
		});
		mSegments.put(seq, task);
		Thread fetcher = new Thread(task, "AHLS segment " + seq);
		// A daemon thread, so a fetch still running never keeps the VM alive.
		fetcher.setDaemon(true);
		fetcher.start();
		return task;
	}

	/**
	 * Downloads segment seq of the variant the current speed affords, and measures the speed.
	 */
	private Download fetchSegment(int seq) throws IOException {
		// The variant is chosen when the fetch starts. A prefetch therefore uses the speed of the
		// previous download.
		Variant variant = chooseVariant();
		List<MediaURI> medias = variant.stream.getMedias();
		// Variants can list fewer segments than the lowest one. In that case the player gets 502.
		if (seq >= medias.size())
			throw new IOException("Variant " + variant.bandwidth + " has no segment " + seq);

		long start = System.currentTimeMillis();
		Download segment = download(medias.get(seq).uri);
		// The value is at least 1 ms, which avoids division by zero. For example, 500000 bytes in
		// 2000 ms gives 500000 * 8 * 1000 / 2000 = 2000000 bps. The 8L keeps the product in long.
		long elapsed = Math.max(1, System.currentTimeMillis() - start);
		mSpeed = segment.data.length * 8L * 1000 / elapsed;
		writeLog("Segment " + seq + ": " + segment.data.length + " bytes in " + elapsed + " ms, " + (mSpeed / 1000) + " kbps");
		return segment;
	}

	/**
	 * The highest variant whose bandwidth is not above the measured speed, else the lowest.
	 */
	private synchronized Variant chooseVariant() {
		List<Variant> variants = mVariants;
		long speed = mSpeed;
		// The lowest variant is the floor, even at speed 0.
		Variant chosen = variants.get(0);
		for (Variant variant : variants)
			if (variant.bandwidth <= speed)
				chosen = variant;

		if (chosen != mCurrentVariant) {
			mCurrentVariant = chosen;
			writeLog("Variant " + chosen.bandwidth + " bps chosen at " + speed + " bps");
		}
		return chosen;
	}

	private static Download download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		try {
			int code = conn.getResponseCode();
			// Any status outside 200 to 299 fails the download.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " from " + url);

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[16 * 1024];
			int n;
			try {
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			} finally {
				in.close();
			}
			// The final URL, after redirects, is the base of a playlist's relative URIs.
			return new Download(conn.getURL().toString(), out.toByteArray());
		} finally {
			conn.disconnect();
		}
	}

	private static class Variant {
		final long bandwidth;
		final Stream stream;

		Variant(long bandwidth, Stream stream) {
			this.bandwidth = bandwidth;
			this.stream = stream;
		}
	}

	private static class Download {
		final String url;
		final byte[] data;

		Download(String url, byte[] data) {
			this.url = url;
			this.data = data;
		}

		String text() throws IOException {
			return new String(data, "UTF-8");
		}
	}
}
