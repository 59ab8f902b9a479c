/*
 * Starts DemoActivity against the package server and checks both the screen and the files written.
 * It waits for a complete line and expects a downloaded line for each sample file and a clean
 * finish. It then reads two files from the package folder, one of them from inside pages.zip.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DemoActivityTest extends Host {

	@Test
	public void startSyncsTheSamplePackageAndShowsItsFiles() throws Exception {
		DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();

		assertTrue(idleUntil(() -> screen(demo).contains("complete")));

		String screen = screen(demo);
		for (String name : new String[] {"hello.txt", "notes.txt", "pages.zip"}) {
			// The trailing newline makes each name match up to the end of its line.
			assertTrue(screen, screen.contains("downloaded: " + name + "\n"));
		}
		assertTrue(screen, screen.endsWith("sample: complete, allOk = true\n"));

		File pkg = new File(demo.getFilesDir(), "packages/sample");
		assertEquals("Hello from the sample package.\n", Files.readString(new File(pkg, "hello.txt").toPath()));
		assertEquals("Page two of the sample package.\n", Files.readString(new File(pkg, "pages/page2.txt").toPath()));
	}
}
