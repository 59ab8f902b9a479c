/*
 * Runs DemoActivity under Robolectric and prints its screen, plus any alert, once the sync has
 * ended. It does not extend Host, so the package server must already be running.
 */
package com.quatedor.devicealive.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * the host's part of starting the app (Surefire's default includes skip this class):
 * launches DemoActivity, idles the main looper until the sync ends and prints the screen.
 * run with the package server stand-in from stubs/ running: mvn -q test -Dtest=RunDemo
 */
@RunWith(RobolectricTestRunner.class)
public class RunDemo {

	@Test
	public void run() throws Exception {
		DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();

		// Stops waiting at a complete or error line, or at a shown alert, and gives up after
		// idleUntil's 30 s.
		Host.idleUntil(() -> Host.screen(activity).matches("(?s).*(complete|error).*") || alert() != null);

		System.out.println("---- DemoActivity's screen ----\n" + Host.screen(activity));
		if (alert() != null) {
			System.out.println("---- alert ----\n" + shadowOf(alert()).getMessage());
		}
	}

	private static AlertDialog alert() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Only a showing alert that is not a ProgressDialog counts.
		return dlg != null && !(dlg instanceof android.app.ProgressDialog) && dlg.isShowing() ? dlg : null;
	}
}
