package com.weltaro.ott;

import android.app.Application;
import android.content.Context;

/**
 * Use to provide a contextual environment
 *
 */
public class ApplicationInstance extends Application {
		
	/**
	 * Application Context.
	 */
	public static Context sContext;

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Holds the Application object itself, so it stays valid for the whole process and never
		// points at an activity.
		sContext = this;
	}
}
