package com.weltaro.ott;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley image cache in memory, sized in bytes: it holds bitmaps up to an eighth of the heap the
 * VM may use, dropping the least recently used ones first.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public BitmapLruCache() {
		super(getDefaultSize());
	}

	private static int getDefaultSize() {
		// maxMemory() is a long; clamping it before the cast keeps a very large limit from
		// wrapping to a negative size.
		return (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Sizes are in bytes, which matches the byte budget from getDefaultSize().
		return value.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
