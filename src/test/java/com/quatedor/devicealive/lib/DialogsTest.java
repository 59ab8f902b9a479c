/*
 * Checks the sync's dialogs and the restart alarm. A sync started with the dialog flag shows a
 * progress dialog and dismisses it at the end. ProgressMonitor shares one dialog among all
 * packages of a context, and a file that cannot be had brings up a network alert. restartSoon
 * schedules the launch activity.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DialogsTest extends Host {

	/**
	 * An array, so the anonymous listener can set it; only completion is recorded.
	 */
	boolean[] completed = {false};

	PackageMirror.MirrorListener listener = new PackageMirror.MirrorListener() {
		public void onProgress(String packageName, int curFileIndex, int totalFiles, int progressPercent) {
		}

		public void onComplete(String packageName, boolean allOk) {
			completed[0] = true;
		}

		public void onError(String packageName, int statusCode) {
		}
	};

	@Test
	public void aSyncWithADialogShowsThenDismissesTheProgressDialog() throws Exception {
		new PackageMirror().sync(activity, "sample", true, listener);

		assertTrue(idleUntil(() -> completed[0]));
		ProgressDialog dlg = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		// One step per file, and the sample package holds three.
		assertEquals(3, dlg.getMax());
		// Dismissed once the sync has completed.
		assertFalse(dlg.isShowing());
	}

	@Test
	public void oneProgressDialogServesAllPackagesOfOneContext() {
		ProgressMonitor monitor = ProgressMonitor.getProgressMonitor(activity);
		monitor.trackProgress("a", 1, 2);
		monitor.trackProgress("b", 0, 3);

		ProgressDialog dlg = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Maxima add up, 2 + 3 = 5, and so do progress values, 1 + 0 = 1.
		assertEquals(5, dlg.getMax());
		assertEquals(1, dlg.getProgress());
		// Two packages are still tracked.
		assertTrue(shadowOf(dlg).getMessage().toString().endsWith("\n# packages remaining: 2"));

		monitor.complete("a");
		// With one package left, the remaining count line is gone.
		assertFalse(shadowOf(dlg).getMessage().toString().contains("remaining"));

		ProgressMonitor.getProgressMonitor(Robolectric.buildActivity(Activity.class).setup().get());
		// Asking for the monitor of another activity cancels the first activity's dialog.
		assertFalse("cancelled for another context", dlg.isShowing());
	}

	@Test
	public void aSyncWithADialogWhoseFileCannotBeHadShowsTheNetworkAlert() throws Exception {
		File pkg = new File(root, "broken");
		pkg.mkdirs();
		// A manifest naming one file that the server does not have, with no alts.
		Files.writeString(new File(pkg, "manifest.json").toPath(), "{'files': [{'name': 'gone.txt'}]}");

		new PackageMirror().sync(activity, "broken", true, listener);

		// ProgressDialog is itself an AlertDialog, so the wait skips it to find the alert.
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("This device needs to have a network connection"));
	}

	@Test
	public void restartSoonSchedulesTheLaunchActivity() {
		long now = System.currentTimeMillis();
		MiscHelper.restartSoon(activity, 3000);

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// At least 3000 ms after the time read before the call.
		assertTrue(alarm.getTriggerAtMs() >= now + 3000);
		assertEquals(DemoActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
