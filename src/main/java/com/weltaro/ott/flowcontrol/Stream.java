package com.weltaro.ott.flowcontrol;

import com.weltaro.ott.CLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed HLS media playlist: target duration, media sequence and its segments, whose URIs are
 * resolved against the playlist's own URL.
 */
public class Stream {
	private int mTargetDuration = 0;
	private long mMediaSequence = 0;
	private final List<MediaURI> mMedias = new ArrayList<MediaURI>();

	public Stream(String url, String playlist) {
		// -1 means no #EXTINF is pending. A URI line that does not follow one is skipped.
		double duration = -1;

		for (String raw : playlist.split("\r?\n")) {
			String line = raw.trim();

			try {
				if (line.startsWith("#EXT-X-TARGETDURATION:")) {
					// The value should be an integer; a decimal one is rounded up.
					mTargetDuration = (int) Math.ceil(Double.parseDouble(valueOf(line)));
				} else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
					mMediaSequence = Long.parseLong(valueOf(line));
				} else if (line.startsWith("#EXTINF:")) {
					// "#EXTINF:9.009,title": the duration ends at the first comma.
					String value = valueOf(line);
					int comma = value.indexOf(',');
					duration = Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
				} else if (line.length() > 0 && !line.startsWith("#") && duration >= 0) {
					mMedias.add(new MediaURI(resolve(url, line), duration));
					// Reset, so each #EXTINF applies to one URI only.
					duration = -1;
				}
			} catch (NumberFormatException e) {
				// An #EXTINF that fails to parse leaves duration at -1, so its URI is skipped as
				// well.
				CLog.w("Bad playlist line: " + line);
			}
		}
	}

	public int getTargetDuration() {
		return mTargetDuration;
	}

	public long getMediaSequence() {
		return mMediaSequence;
	}

	public List<MediaURI> getMedias() {
		// This is the internal list itself, not a copy.
		return mMedias;
	}

	private static String valueOf(String tagLine) {
		// The value is everything after the first colon, e.g. "10" for "#EXT-X-TARGETDURATION:
		// 10".
		return tagLine.substring(tagLine.indexOf(':') + 1).trim();
	}

	/**
	 * Resolves a URI line of a playlist against the playlist's URL; an absolute one is returned as
	 * it is.
	 */
	static String resolve(String base, String ref) {
		try {
			return new URL(new URL(base), ref).toString();
		} catch (MalformedURLException e) {
			// An unparseable base or reference gives the reference back unchanged.
			return ref;
		}
	}
}
