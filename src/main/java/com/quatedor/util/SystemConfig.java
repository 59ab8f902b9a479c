/*
 * Holds the application context and the device's ANDROID_ID in static fields; both are set by
 * init, which must run before anything reads them.
 */
package com.quatedor.util;

import android.content.Context;
import android.provider.Settings;

/**
 * device-wide values, set once by the app's start.
 */
public class SystemConfig {

	public static String deviceId;
	public static Context appContext;

	public static void init(Context ctx) {
		// The application context outlives the activity passed in.
		appContext = ctx.getApplicationContext();
		deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
