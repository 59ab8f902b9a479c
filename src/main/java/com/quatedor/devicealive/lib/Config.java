/*
 * Holds the app's settings as one static JSON object that load replaces from assets/config.json.
 * getPackageMap and getString return null when the key is absent, getInt falls back to the given
 * default, and getObject throws JSONException. clearETag passes straight through to Persistence.
 */
package com.quatedor.devicealive.lib;

import android.content.Context;

import com.quatedor.util.Persistence;

import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the app's settings, read from assets/config.json at start.
 */
public class Config {

	/**
	 * Starts empty, so getters called before load give their absent-key results instead of
	 * failing.
	 */
	private static JSONObject _config = new JSONObject();

	public static void load(Context ctx) throws Exception {
		Scanner s = new Scanner(ctx.getAssets().open("config.json"), "UTF-8");
		// The \A delimiter matches only at the start of input, so next() returns the whole file as
		// one token.
		_config = new JSONObject(s.useDelimiter("\\A").next());
		s.close();
	}

	public static JSONObject getPackageMap() {
		return _config.optJSONObject("packageMap");
	}

	public static JSONObject getObject(String name) throws JSONException {
		return _config.getJSONObject(name);
	}

	public static String getString(String name) {
		return _config.optString(name, null);
	}

	public static int getInt(String name, int defaultValue) {
		return _config.optInt(name, defaultValue);
	}

	/** drops every locally cached etag */
	public static void clearETag() {
		Persistence.clearETags();
	}
}
