/*
 * Checks RemoteFile on its own: a background sync with a callback, a hash-checked download and
 * reuse from RemoteCache without a request. It also covers a failing hash, a not-modified repeat
 * through the stored etag, a transfer cut short, and hash checks that must close their files.
 * remoteFile builds one file under the files dir with the given attributes and a URL inside the
 * sample package.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;

public class RemoteFileTest extends Host {

	/**
	 * Size and sha256 that downloads of hello.txt are checked against; one test alters the hash to
	 * force a mismatch.
	 */
	static final String HELLO = "{'size': 31, 'sha256': '327b2f0515122b14a492c51d6e526095b46c75075a4253e39b2f6c7ad9699d43'}";

	private RemoteFile remoteFile(String target, String attrs, String path) throws Exception {
		// The Handler on the main looper is where the asynchronous sync posts its callback, which
		// idleUntil lets run.
		RemoteFile f = new RemoteFile(new File(activity.getFilesDir(), target), new Handler(Looper.getMainLooper()));
		f.setAttrs(new JSONObject(attrs));
		f.setDefaultUrl(new URL(packagesUrl() + "/sample/" + path));
		return f;
	}

	@Test
	public void syncDownloadsInTheBackgroundAndChecksTheHash() throws Exception {
		RemoteFile f = remoteFile("a/hello.txt", HELLO, "hello.txt");
		boolean[] done = {false};

		f.sync(() -> done[0] = true);

		assertTrue(idleUntil(() -> done[0]));
		assertTrue(f.getSyncResult());
		assertTrue(f.getModified());
		assertTrue(f.isLocalFileCurrent());
	}

	@Test
	public void aFileInTheRemoteCacheIsCopiedWithoutARequest() throws Exception {
		assertTrue(remoteFile("a/hello.txt", HELLO, "hello.txt").sync());

		// A URL the server cannot serve, so success must come from the cached copy the first sync
		// left under the same hash and size.
		RemoteFile copy = remoteFile("b/hello.txt", HELLO, "not-there.txt");
		assertTrue(copy.sync());
		assertTrue(copy.isLocalFileCurrent());
	}

	@Test
	public void aWrongHashFailsAndLeavesNoTarget() throws Exception {
		assertFalse(remoteFile("a/hello.txt", HELLO.replace("327b", "0000"), "hello.txt").sync());
		// The failed download leaves no file at the target.
		assertFalse(new File(activity.getFilesDir(), "a/hello.txt").exists());
	}

	@Test
	public void aStoredETagGivesNotModified() throws Exception {
		// Empty attributes give no hash to check, but the etag is stored.
		assertTrue(remoteFile("a/notes.txt", "{}", "notes.txt").sync());

		RemoteFile again = remoteFile("a/notes.txt", "{}", "notes.txt");
		assertTrue(again.sync());
		// The repeat is answered as not modified, so nothing is rewritten.
		assertFalse(again.getModified());
	}

	@Test
	public void aDownloadCutOffMidwayFails() throws Exception {
		// A server for one connection, on a free loopback port.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					s.getInputStream().read(new byte[8192]);
					// Announces a chunk longer than the bytes that follow, then closes the socket,
					// so the body ends early.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1f\r\nonly a part".getBytes());
				} catch (Exception e) {
				}
			}).start();

			RemoteFile f = remoteFile("a/hello.txt", "{}", "hello.txt");
			f.setDefaultUrl(new URL("http://127.0.0.1:" + server.getLocalPort() + "/hello.txt"));
			assertFalse(f.sync());
		}
	}

	@Test
	public void checkingTheHashLeavesNoFileOpen() throws Exception {
		RemoteFile f = remoteFile("a/hello.txt", HELLO, "hello.txt");
		assertTrue(f.sync());

		// Counts this process's open descriptors through /proc/self/fd, which exists on Linux.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 100; i++) {
			f.isLocalFileCurrent();
		}
		// 100 hash checks must not leave 50 or more extra descriptors open.
		assertTrue(new File("/proc/self/fd").list().length < open + 50);
	}
}
