/*
 * Unpacks a zip stream into destDir, resolving each entry name against it. Directory entries
 * become folders, and file entries are streamed into place after their parent folders are made.
 * The stream is closed even when a step fails.
 */
package com.customermobile.lib;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * writes every entry of a zip stream into a folder, making folders as needed.
 */
public class ZipExpander {

	public static void expandZip(InputStream in, File destDir) throws Exception {

		ZipInputStream zin = new ZipInputStream(in);

		try {
			ZipEntry entry;

			while ((entry = zin.getNextEntry()) != null) {

				File f = new File(destDir, entry.getName());

				if (entry.isDirectory()) {
					f.mkdirs();
				}
				else {
					f.getParentFile().mkdirs();
					// Copies only the current entry, because ZipInputStream ends its stream at the
					// entry's end; an existing file of that name is overwritten.
					Files.copy(zin, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			zin.close();
		}
	}
}
