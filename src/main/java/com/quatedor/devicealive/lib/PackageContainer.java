/*
 * Maps package names to their folders under the app's files dir and keeps one cached instance per
 * name. getContainer creates an instance on first use, and flushContainer drops it so the next
 * call builds a new one; both are synchronized on the class. resolveAssetPath turns a
 * package-relative name into an absolute path and can make its parent folders.
 */
package com.quatedor.devicealive.lib;

import com.quatedor.util.SystemConfig;

import java.io.File;
import java.util.HashMap;

/**
 * a package's folder on the device: packages/<name>/ under the app's files dir.
 */
public class PackageContainer {

	private static HashMap<String,PackageContainer> _containers = new HashMap<String,PackageContainer>();
	private File mDir;

	private PackageContainer(String packageName) {
		// Needs SystemConfig.init to have run, since appContext supplies the files dir.
		mDir = new File(SystemConfig.appContext.getFilesDir(), "packages/" + packageName);
	}

	public static synchronized PackageContainer getContainer(String packageName) {
		PackageContainer con = _containers.get(packageName);

		if (con == null) {
			con = new PackageContainer(packageName);
			_containers.put(packageName, con);
		}
		return con;
	}

	public static synchronized void flushContainer(String packageName) {
		// Forgets only the cached object; the folder and its files stay on disk.
		_containers.remove(packageName);
	}

	/** true once the package's folder holds content */
	public boolean ready() {
		// list() returns null when the folder is missing, so a package never synced is not ready.
		String[] names = mDir.list();
		return names != null && names.length > 0;
	}

	public static String resolveAssetPath(String packageName, String name, boolean create) {
		File f = new File(getContainer(packageName).mDir, name);

		if (create) {
			// Makes the parent folders only; the file itself is left for the caller to write.
			f.getParentFile().mkdirs();
		}
		return f.getAbsolutePath();
	}
}
