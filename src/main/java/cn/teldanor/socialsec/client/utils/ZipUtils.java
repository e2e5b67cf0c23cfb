/*
 * Packs the regular files directly inside one folder into a new zip, flat and named by file name.
 * Nested folders are skipped, so their contents are never packed. It returns false when the folder
 * can't be listed or any read or write fails.
 */
package cn.teldanor.socialsec.client.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a folder's files into a zip file.
 */
public class ZipUtils {

	/**
	 * Writes the files of the folder into zipPath, each entry named by its file name. True on
	 * success, false on any error.
	 */
	public static boolean appZip(String zipPath, String folderPath) {
		ZipOutputStream zos = null;
		try {
			File[] files = new File(folderPath).listFiles();
			if (files == null) {
				// A folder that is missing or not a directory lists as null. The method returns
				// before the zip file is created.
				return false;
			}
			zos = new ZipOutputStream(new FileOutputStream(zipPath));
			byte[] buffer = new byte[8192];
			for (File file : files) {
				if (!file.isFile()) {
					continue;
				}
				zos.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					int read;
					while ((read = in.read(buffer)) != -1) {
						zos.write(buffer, 0, read);
					}
				} finally {
					// The inner finally closes each input even when writing that entry fails.
					in.close();
				}
				zos.closeEntry();
			}
			zos.close();
			// After a successful close, the reference is cleared so the outer finally won't close
			// it a second time. On an exception it stays set, and that finally closes it.
			zos = null;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}
}
