/*
 * Base class for the Robolectric tests that need the package server. Once per class it makes a
 * temporary root under target, links the sample package into it, starts stubs/PackageServer.java
 * in a separate JVM on the port from config.json, and waits until the server accepts connections.
 * It stops the server after the class. Before each test it builds a fresh Activity, initializes
 * SystemConfig and reloads Config, so a test's change to the static settings does not reach the
 * next test.
 */
package com.quatedor.devicealive.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatedor.util.SystemConfig;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * what the host does for the app: runs the stand-in server from stubs/ (on the configured port,
 * serving a new folder that holds the sample package), starts an activity, runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

	static Process server;
	static File root;
	Activity activity;

	@BeforeClass
	public static void serve() throws Exception {
		root = Files.createTempDirectory(Path.of("target"), "packages").toFile();
		// A symlink rather than a copy, so tests can add their own package folders beside sample
		// without touching stubs.
		Files.createSymbolicLink(root.toPath().resolve("sample"), Path.of("stubs/packages/sample").toAbsolutePath());

		int port = packagesUrl().getPort();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PackageServer.java", "" + port, root.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();

		// Up to 200 tries 100 ms apart, about 20 s, until a connection succeeds.
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("stand-in did not start");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.destroy();
		server.waitFor();
	}

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		SystemConfig.init(activity);
		Config.load(activity);
	}

	/** idles the main looper until done, 30 s at most */
	static boolean idleUntil(BooleanSupplier done) throws Exception {
		// Up to 600 rounds of 50 ms; each round idles the main looper, so posted results such as
		// AsyncTask callbacks run while background work goes on.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return done.getAsBoolean();
	}

	static String screen(Activity activity) {
		// The first child of the content view is the TextView that DemoActivity sets.
		return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	static URL packagesUrl() throws Exception {
		// Reads the same config.json as the app, so the server's port matches the URL the app
		// fetches.
		return new URL(new JSONObject(Files.readString(Path.of("src/main/assets/config.json"))).getString("packagesUrl"));
	}
}
