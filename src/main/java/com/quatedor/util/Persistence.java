/*
 * Keeps etags in a private SharedPreferences file named etags, reached through appContext, so
 * SystemConfig.init must run first; apply writes in the background.
 */
package com.quatedor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * keeps ETags across runs in the app's own storage.
 */
public class Persistence {

	private static SharedPreferences etags() {
		return SystemConfig.appContext.getSharedPreferences("etags", Context.MODE_PRIVATE);
	}

	public static String getETag(String key) {
		return etags().getString(key, null);
	}

	public static void putETag(String key, String path, long mtime, String etag) {
		etags().edit().putString(key, etag).apply();
	}

	public static void clearETags() {
		etags().edit().clear().apply();
	}
}
