package com.weltaro.ott.flowcontrol;

import java.net.Socket;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Receives the events of a local stream pipe: buffer state of the relayed stream, each request and
 * connection the player makes, and log lines. PipeControl delivers every call on the main thread.
 */
public interface PipeCallback {
	/** The player asked for a segment that has not been fetched yet. */
	void onBufferExhausted();

	/** The segment the player was waiting for has arrived. */
	void onBufferCharged();

	/**
	 * Called for every local request, posted before the request is served.
	 */
	void onHttpRequest(HttpRequest request, HttpContext context);

	/**
	 * Called once for each accepted connection, before its thread starts serving it.
	 */
	void onPipeConnected(Socket socket);

	/**
	 * The line has already been logged with CLog.d by PipeControl.
	 */
	void writeLog(String log);
}
