/*
 * Keeps copies of files in a RemoteCache folder on external storage, each named hash_size, so
 * identical content can be found again across packages. getFile hands out an RFile for a hash and
 * size. RFile copies into or out of the cache and hashes its entry through RemoteFile.computeHash.
 */
package com.quatedor.devicealive.lib;

import android.os.Environment;

import com.quatedor.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * files kept outside the app's own storage, on external storage, named by hash and size.
 */
public class RemoteCache {

	protected static final String LOG_ID = "RemoteCache";
	private File mDir;

	public RemoteCache() {
		File dir = new File(Environment.getExternalStorageDirectory(), "RemoteCache");

		// mDir stays null when the folder neither exists nor can be made, and getFile then returns
		// null.
		if (dir.isDirectory() || dir.mkdirs()) {
			mDir = dir;
		}
	}

	/** the entry for a hash and size, which may not exist yet; null when no cache folder can be used */
	public RFile getFile(String hash, int size) {
		// Example: hash ab12 and size 31 give the entry name ab12_31.
		return mDir != null ? new RFile(new File(mDir, hash + "_" + size)) : null;
	}

	/**
	 * Left-pads with zeros up to width: padHex("ab", 4) gives 00ab, and a string already at or
	 * past width is returned unchanged.
	 */
	public static String padHex(String hex, int width) {
		StringBuilder sb = new StringBuilder();

		for (int i = hex.length(); i < width; i++) {
			sb.append('0');
		}
		return sb.append(hex).toString();
	}

	/**
	 * Inner class, so each entry belongs to the RemoteCache that made it.
	 */
	public class RFile {

		private File mFile;

		RFile(File f) {
			mFile = f;
		}

		/** hex sha256 of the entry, null when it is missing */
		public String sha256() {
			return RemoteFile.computeHash(mFile);
		}

		public void copyFrom(File src) {
			copy(src, mFile);
		}

		public void copyTo(File dest) {
			copy(mFile, dest);
		}

		private void copy(File src, File dest) {
			// Copy failures are logged, not thrown; callers can only tell by checking the result,
			// for instance with sha256.
			try {
				Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				Log.w(LOG_ID, "copy(): " + src + " -> " + dest + ": " + e);
			}
		}
	}
}
