/*
 * Drives PackageMirror.sync without a dialog against the package server and records the listener's
 * events as strings. The tests cover a full download with zip expansion and a repeat the server
 * answers as not modified. They also cover syncs refused as too recent or busy, a missing package,
 * a manifest with no files, and a source with an empty manifest URL. The rest cover a zip that
 * cannot be expanded, a file fetched from its alt, and source selection by filter.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.quatedor.util.Persistence;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Test;

public class PackageMirrorTest extends Host {

	/**
	 * One mirror serves all syncs of a test, so later syncs see the state that earlier ones left.
	 */
	PackageMirror mirror = new PackageMirror();
	ArrayList<String> events = new ArrayList<String>();
	int progressCalls;

	PackageMirror.MirrorListener listener = new PackageMirror.MirrorListener() {
		public void onProgress(String packageName, int curFileIndex, int totalFiles, int progressPercent) {
			progressCalls++;
		}

		public void onComplete(String packageName, boolean allOk) {
			events.add("complete " + allOk);
		}

		public void onError(String packageName, int statusCode) {
			events.add("error " + statusCode);
		}
	};

	private String sync(String packageName) throws Exception {
		events.clear();
		progressCalls = 0;
		mirror.sync(activity, packageName, false, listener);
		// Waits for the first event only; onProgress calls are counted, not recorded.
		idleUntil(() -> !events.isEmpty());
		return events.toString();
	}

	@Test
	public void syncDownloadsAndUnzipsThePackage() throws Exception {
		assertEquals("[complete true]", sync("sample"));

		File pkg = new File(activity.getFilesDir(), "packages/sample");
		assertTrue(new File(pkg, "notes.txt").isFile());
		assertTrue(new File(pkg, "pages/page1.txt").isFile());
		// The manifest's etag is kept under manifest_ plus the package name.
		assertNotNull(Persistence.getETag("manifest_sample"));
	}

	@Test
	public void syncEndsByTheServersAnswerAndItsOwnState() throws Exception {
		sync("sample");
		// The second sync gets not modified, so it completes without a single progress call.
		assertEquals("not modified", "[complete true]", sync("sample"));
		assertEquals(0, progressCalls);
		// A third sync right after counts as too recent and reports -1 rather than an HTTP status.
		assertEquals("too recent", "[error -1]", sync("sample"));

		events.clear();
		mirror.sync(activity, "missing", false, listener);
		mirror.sync(activity, "missing", false, listener);
		// The second call comes before the first is answered, so it is refused as busy with -1
		// first; the first then ends with the server's 404.
		idleUntil(() -> events.size() == 2);
		assertEquals("busy, then not found", Arrays.asList("error -1", "error 404"), events);
	}

	@Test
	public void aManifestWithNothingToDownloadCompletesAndIsRemembered() throws Exception {
		new File(root, "empty").mkdirs();
		Files.writeString(new File(root, "empty/manifest.json").toPath(), "{'files': []}");

		assertEquals("[complete true]", sync("empty"));
		assertNotNull(Persistence.getETag("manifest_empty"));
		// The etag is kept even with no files, so an immediate repeat is too recent.
		assertEquals("too recent", "[error -1]", sync("empty"));
	}

	@Test
	public void anEmptyManifestUrlCompletesAndLeavesThePackageFree() throws Exception {
		// Config's map is static and reloaded before each test, so this added package lasts only
		// for this test.
		Config.getPackageMap().put("local", new JSONObject("{'sources': [{'manifestUrl': ''}]}"));

		assertEquals("[complete true]", sync("local"));
		// The repeat also completes, so such a package is left neither busy nor too recent.
		assertEquals("[complete true]", sync("local"));
		// A null listener is accepted.
		mirror.sync(activity, "local", false, null);
	}

	@Test
	public void aZipThatCannotBeExpandedFailsTheSync() throws Exception {
		File zip = new File(root, "broken/bad.zip");
		zip.getParentFile().mkdirs();
		// Keeps the first 60 bytes of a real zip. The hash is taken over these bytes, so the
		// download passes its check and only the expansion into bad fails, ending with allOk
		// false.
		Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(Path.of("stubs/packages/sample/pages.zip")), 60));
		Files.writeString(new File(root, "broken/manifest.json").toPath(), "{'files': [{'name': 'bad.zip', 'size': 60, 'sha256': '"
				+ RemoteFile.computeHash(zip) + "', 'unzip': {'dest': 'bad'}}]}");

		assertEquals("[complete false]", sync("broken"));
	}

	@Test
	public void aFileThatFailsIsFetchedFromItsAlt() throws Exception {
		File pkg = new File(root, "moved");
		pkg.mkdirs();
		Files.writeString(new File(pkg, "a.txt").toPath(), "alt\n");
		Files.writeString(new File(pkg, "manifest.json").toPath(), "{'files': [{'name': 'a.txt', 'url': '"
				+ packagesUrl() + "/moved/gone.txt', 'alts': [{'name': 'a.txt'}]}]}");

		assertEquals("[complete true]", sync("moved"));
		assertEquals("alt\n", Files.readString(new File(activity.getFilesDir(), "packages/moved/a.txt").toPath()));
	}

	@Test
	public void selectPackagePicksTheSourceWhoseFilterMatchesTheDevice() throws Exception {
		// The sample source whose filter matches the Robolectric device resolves to
		// packagesUrl/sample.
		assertEquals(packagesUrl() + "/sample", new PackageMirror(activity).selectPackage("sample").getString("url"));
	}
}
