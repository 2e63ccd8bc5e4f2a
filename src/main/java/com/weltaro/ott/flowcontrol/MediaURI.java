package com.weltaro.ott.flowcontrol;

/**
 * One segment of an HLS media playlist: its absolute URI and its #EXTINF duration in seconds.
 */
public class MediaURI {
	public final String uri;
	/**
	 * Stream adds a segment only when its duration is zero or more.
	 */
	public final double duration;

	public MediaURI(String uri, double duration) {
		this.uri = uri;
		this.duration = duration;
	}
}
