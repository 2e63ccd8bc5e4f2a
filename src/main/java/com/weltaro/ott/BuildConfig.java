package com.weltaro.ott;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
