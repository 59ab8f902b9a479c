/*
 * Starting activity: it sets up SystemConfig, shows a TextView, loads the settings and starts a
 * PackageMirror sync for each package name. It is also the sync's MirrorListener, so progress,
 * completion and errors arrive as lines appended to the TextView and the log. Any failure while
 * loading or starting is shown as one error line.
 */
package com.quatedor.devicealive.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.quatedor.util.Log;
import com.quatedor.util.SystemConfig;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * the app's start: syncs each package that the settings name and shows what happened.
 */
public class DemoActivity extends Activity implements PackageMirror.MirrorListener {

	protected static final String LOG_ID = "DemoActivity";
	private TextView mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs first because PackageContainer and Persistence read SystemConfig.appContext when a
		// sync places files or looks up etags.
		SystemConfig.init(this);

		mText = new TextView(this);
		setContentView(mText);

		try {
			Config.load(this);

			// packageMap wins when present; otherwise the packages object is required, and if it
			// is absent the JSONException lands in the catch below.
			JSONObject packages = Config.getPackageMap() != null ? Config.getPackageMap() : Config.getObject("packages");

			for (Iterator<String> names = packages.keys(); names.hasNext(); ) {
				// Every key is treated as a package name; true is the same flag DialogsTest passes
				// to get a progress dialog.
				PackageMirror.inst.sync(this, names.next(), true, this);
			}
		} catch (Exception e) {
			show("error: " + e);
		}
	}

	/** called on the main thread for each file that a sync brought in */
	public static void downloadComplete(Context ctx, JSONObject fobj) {
		// Ignored for any other context, so a sync started from another activity shows nothing
		// here.
		if (ctx instanceof DemoActivity) {
			((DemoActivity)ctx).show("downloaded: " + fobj.optString("name"));
		}
	}

	@Override
	public void onProgress(String packageName, int curFileIndex, int totalFiles, int progressPercent) {
		// curFileIndex is zero-based: index 0 of 3 files shows as file 1/3.
		show(packageName + ": file " + (curFileIndex + 1) + "/" + totalFiles + ", " + progressPercent + "%");
	}

	@Override
	public void onComplete(String packageName, boolean allOk) {
		show(packageName + ": complete, allOk = " + allOk);
	}

	@Override
	public void onError(String packageName, int statusCode) {
		show(packageName + ": error " + statusCode);
	}

	private void show(String line) {
		Log.i(LOG_ID, line);
		// DemoActivityTest and RunDemo read this text to follow the sync.
		mText.append(line + "\n");
	}
}
