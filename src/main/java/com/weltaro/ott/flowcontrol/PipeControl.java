package com.weltaro.ott.flowcontrol;

import android.os.Handler;
import android.os.Looper;

import com.weltaro.ott.CLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Request handler of a StreamPipe: reports each local request to the callback, then lets the
 * subclass serve it. Callbacks are posted to the main thread, since the callback drives the player.
 */
public abstract class PipeControl implements HttpRequestHandler {
	/** Query parameter of a local URL that carries the upstream URL it stands for. */
	static final String URL_PARAMETER = "url";

	protected final PipeCallback mCallback;
	/**
	 * Stays 0 until setPipePort() is called. AHLSControl builds local segment URLs from it.
	 */
	protected int mPipePort;
	/**
	 * Bound to the main looper. Calls are posted, not awaited, and run in post order.
	 */
	private final Handler mMainHandler;

	public PipeControl(PipeCallback callback) {
		mCallback = callback;
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	public void setPipePort(int port) {
		mPipePort = port;
	}

	@Override
	public void handle(final HttpRequest request, HttpResponse response, final HttpContext context) throws HttpException, IOException {
		// Not awaited, so the callback may run while serve() fills the response, or after it.
		deliver(new Runnable() {
			@Override
			public void run() {
				mCallback.onHttpRequest(request, context);
			}
		});
		serve(request, response, context);
	}

	/**
	 * Fills the response for a local request; runs on the connection's thread.
	 */
	protected abstract void serve(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException;

	public static String getMethod(HttpRequest request) {
		return request.getRequestLine().getMethod();
	}

	/**
	 * Returns the upstream URL a local request stands for, e.g. "http://host/a.m3u8" for
	 * "/playlist.m3u8?url=http%3A%2F%2Fhost%2Fa.m3u8". A request without one, such as
	 * "/streaming?seq=3", gives back its own request URI.
	 */
	public static String extractUrl(HttpRequest request) {
		String url = getQueryParameter(request, URL_PARAMETER);
		return url != null ? url : request.getRequestLine().getUri();
	}

	/** The path of the request URI, without its query. */
	static String getPath(HttpRequest request) {
		String uri = request.getRequestLine().getUri();
		int q = uri.indexOf('?');
		return q < 0 ? uri : uri.substring(0, q);
	}

	/** The decoded value of a query parameter of the request URI, or null when it is absent. */
	static String getQueryParameter(HttpRequest request, String name) {
		String uri = request.getRequestLine().getUri();
		int q = uri.indexOf('?');
		if (q < 0)
			return null;

		try {
			// The first matching key wins. A key without '=' gives "". With "?a&url=x", "url"
			// gives "x"; with "?url", it gives "".
			for (String pair : uri.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				// Keys are decoded too. URLDecoder turns '+' into a space, the reverse of
				// URLEncoder in StreamPipe.redirect().
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				if (key.equals(name))
					return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not reached.
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			// A malformed %-escape counts as no value.
			CLog.w("Bad query: " + uri);
		}
		return null;
	}

	void notifyPipeConnected(final Socket socket) {
		deliver(new Runnable() {
			@Override
			public void run() {
				mCallback.onPipeConnected(socket);
			}
		});
	}

	protected void notifyBufferExhausted() {
		deliver(new Runnable() {
			@Override
			public void run() {
				mCallback.onBufferExhausted();
			}
		});
	}

	protected void notifyBufferCharged() {
		deliver(new Runnable() {
			@Override
			public void run() {
				mCallback.onBufferCharged();
			}
		});
	}

	protected void writeLog(final String log) {
		// Logged at once, then forwarded on the main thread.
		CLog.d(log);
		deliver(new Runnable() {
			@Override
			public void run() {
				mCallback.writeLog(log);
			}
		});
	}

	private void deliver(Runnable call) {
		mMainHandler.post(call);
	}
}
