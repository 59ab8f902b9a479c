/*
 * Answers Eval's var lookups with device and app values, and schedules a restart of the app.
 * getValue answers model and sdk straight from Build. Other names need the app's PackageInfo, and
 * a name not matched or a failed lookup gives null, which Eval treats as false.
 */
package com.quatedor.devicealive.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.customermobile.lib.eval.Eval;
import com.quatedor.util.Log;

/**
 * device and app values for filters, and the app's restart.
 */
public class MiscHelper implements Eval.Values {

	protected static final String LOG_ID = "MiscHelper";
	private Context mContext;

	public MiscHelper(Context ctx) {
		mContext = ctx;
	}

	@Override
	public Object getValue(String name) {
		try {
			switch (name) {
				case "model": return Build.MODEL;
				case "sdk": return Build.VERSION.SDK_INT;
			}
			// Looked up only after the Build names, so an unknown name still costs one
			// package-manager call before returning null.
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);

			switch (name) {
				case "versionCode": return info.versionCode;
				case "versionName": return info.versionName;
			}
		} catch (Exception e) {
			Log.w(LOG_ID, "getValue(): " + name + ": " + e);
		}
		return null;
	}

	/** schedules the app's launch activity to start ms from now */
	public static void restartSoon(Activity activity, int ms) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		// Request code 0 with the launch intent; DialogsTest expects it to resolve to
		// DemoActivity.
		PendingIntent pi = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// RTC is wall-clock time and does not wake a sleeping device; with ms = 3000 the alarm
		// fires 3000 ms after now.
		am.set(AlarmManager.RTC, System.currentTimeMillis() + ms, pi);
	}
}
