package com.weltaro.ott.data.singleton;

import com.weltaro.ott.data.CChannel;
import com.weltaro.ott.data.CChannelContent;

import java.util.HashMap;

/**
 * Highlights of each channel by channel number, filled by {@link com.weltaro.ott.netapi.ApiRequest}
 * whenever it fetches the channel list. All methods are synchronized, since the list is fetched on
 * background threads while the UI reads it.
 */
public class SGHightlights {

	/**
	 * Keyed by CChannel.getNo(). Only contents with at least one program are stored.
	 */
	private static final HashMap<String, CChannelContent> sHighlights = new HashMap<String, CChannelContent>();

	private SGHightlights() {
	}

	/**
	 * Keeps the channel's highlights under its number. Highlights without programs count as none,
	 * so they replace any earlier ones with nothing.
	 */
	public static synchronized void add(CChannel ch) {
		CChannelContent highlights = ch.getHighlights();
		if (highlights != null && highlights.getPrograms().size() > 0)
			sHighlights.put(ch.getNo(), highlights);
		else
			sHighlights.remove(ch.getNo());
	}

	public static synchronized void clear() {
		sHighlights.clear();
	}

	/**
	 * @return null when the channel has no highlights
	 */
	public static synchronized CChannelContent getHighlights(String chno) {
		// Also returns null for a channel number never added.
		return sHighlights.get(chno);
	}
}
