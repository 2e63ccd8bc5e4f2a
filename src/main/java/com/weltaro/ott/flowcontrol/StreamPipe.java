package com.weltaro.ott.flowcontrol;

import android.net.Uri;

import com.weltaro.ott.CLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * Local HTTP server on a free loopback port whose requests are all handled by one PipeControl; each
 * connection is served on its own thread.
 */
public class StreamPipe {
	private static final String PLAYLIST_PATH = "/playlist.m3u8";

	private final PipeControl mControl;
	private final ServerSocket mServerSocket;
	private final HttpService mHttpService;
	private final Set<DefaultBHttpServerConnection> mConnections = new HashSet<DefaultBHttpServerConnection>();
	private volatile boolean mFinished = false;

	public StreamPipe(PipeControl control) throws IOException {
		mControl = control;
		// Port 0 lets the system pick a free port, bound to the loopback interface only.
		mServerSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));

		UriHttpRequestHandlerMapper mapper = new UriHttpRequestHandlerMapper();
		// "*" maps every path to the one control.
		mapper.register("*", control);
		HttpProcessor processor = HttpProcessorBuilder.create()
				.add(new ResponseDate())
				.add(new ResponseServer("StreamPipe"))
				.add(new ResponseContent())
				.add(new ResponseConnControl())
				.build();
		mHttpService = new HttpService(processor, mapper);
	}

	public int getPort() {
		// The socket is bound in the constructor, so the port is valid before start().
		return mServerSocket.getLocalPort();
	}

	/**
	 * Starts accepting connections on a background thread; returns at once.
	 */
	public void start() {
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "StreamPipe:" + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Closes the server socket and every open connection. Calling it again does nothing.
	 */
	public void finish() {
		// Set first, so the IOExceptions caused by the closes below are taken as shutdown, not
		// errors.
		mFinished = true;
		try {
			mServerSocket.close();
		} catch (IOException e) {
			CLog.w("Error when closing pipe", e);
		}
		// serve() registers under this same lock after checking mFinished. A connection is
		// therefore either shut down here or refused there, never missed.
		synchronized (mConnections) {
			for (DefaultBHttpServerConnection conn : mConnections)
				shutdown(conn);
			mConnections.clear();
		}
	}

	/**
	 * Returns the local URL standing for an upstream playlist, e.g.
	 * http://127.0.0.1:PORT/playlist.m3u8?url=http%3A%2F%2Fhost%2Fa.m3u8
	 */
	public Uri redirect(String url) {
		try {
			// Encoded so the upstream URL's own '?' and '&' do not split the local query.
			// getQueryParameter() decodes it.
			return Uri.parse("http://127.0.0.1:" + getPort() + PLAYLIST_PATH + "?" + PipeControl.URL_PARAMETER + "=" + URLEncoder.encode(url, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void accept() {
		while (!mFinished) {
			final Socket socket;
			try {
				socket = mServerSocket.accept();
			} catch (IOException e) {
				// finish() closing the server socket ends the loop this way too.
				if (!mFinished)
					CLog.e("Error when accepting pipe connection", e);
				return;
			}

			// The callback is posted before the connection's thread starts.
			mControl.notifyPipeConnected(socket);
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					serve(socket);
				}
			}, "StreamPipe:" + getPort() + "<-" + socket.getPort());
			worker.setDaemon(true);
			worker.start();
		}
	}

	private void serve(Socket socket) {
		// 8 KB is the connection's buffer size.
		DefaultBHttpServerConnection conn = new DefaultBHttpServerConnection(8 * 1024);
		try {
			conn.bind(socket);
			synchronized (mConnections) {
				if (mFinished) {
					shutdown(conn);
					return;
				}
				mConnections.add(conn);
			}

			// One context per connection, shared by all its requests.
			BasicHttpContext context = new BasicHttpContext();
			// Keep-alive: requests are served one after another until either side closes.
			while (!mFinished && conn.isOpen())
				mHttpService.handleRequest(conn, context);
		} catch (ConnectionClosedException e) {
			// The player closed the connection.
		} catch (IOException e) {
			if (!mFinished)
				CLog.w("Pipe connection error: " + e);
		} catch (HttpException e) {
			CLog.w("Pipe protocol error", e);
		} finally {
			synchronized (mConnections) {
				mConnections.remove(conn);
			}
			// finish() may already have shut this connection down. The IOException in shutdown()
			// is then ignored.
			shutdown(conn);
		}
	}

	private static void shutdown(DefaultBHttpServerConnection conn) {
		try {
			conn.shutdown();
		} catch (IOException e) {
			// Already closed.
		}
	}
}
