/*
 * Checks that UrlHelper.uploadFile posts a file's bytes with device-id, model and source-path
 * headers. A JDK HttpServer on a free loopback port records those headers and the body. The test
 * idles the main looper until the body arrives.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.quatedor.util.SystemConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlHelperTest {

	@Test
	public void uploadFilePostsTheFileWithTheDeviceHeaders() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Set before init, so SystemConfig.deviceId reads this value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		SystemConfig.init(app);
		File file = new File(app.getFilesDir(), "report.txt");
		Files.writeString(file.toPath(), "report body");

		// Concurrent, since the server's handler thread writes while the test thread polls.
		Map<String,String> got = new ConcurrentHashMap<String,String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			for (String h : new String[] {"X-Device-ID", "X-Model", "X-Src-File"}) {
				got.put(h, ex.getRequestHeaders().getFirst(h));
			}
			got.put("body", new String(ex.getRequestBody().readAllBytes()));
			// Status 200 with -1 means no response body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			UrlHelper.uploadFile("http://127.0.0.1:" + server.getAddress().getPort() + "/upload", file);
			// The upload finishes asynchronously, so the test waits for the body.
			assertTrue(Host.idleUntil(() -> got.containsKey("body")));
		} finally {
			server.stop(0);
		}

		assertEquals("report body", got.get("body"));
		assertEquals("device-1", got.get("X-Device-ID"));
		assertEquals(Build.MODEL, got.get("X-Model"));
		// X-Src-File carries the file's path as given.
		assertEquals(file.getPath(), got.get("X-Src-File"));
	}
}
