/*
 * Holds a context and a mode number, while MUSIC_GESTURES lists direction-letter strings, starting
 * and ending with an empty entry.
 */
package com.weltaro.ott.gesture;

import android.content.Context;

public class GestureManager {

	public static final String[] MUSIC_GESTURES = new String[] {"", "U", "D", "L", "R", "UU", "DD", "LL", "RR", "LU", "LD", ""};

	private Context ctx;
	private int mMode;

	public GestureManager(Context aCtx, int aMode) {
		ctx = aCtx;
		mMode = aMode;
	}
}
