/*
 * Removes files or whole folder trees, and reads the size, parent folder and existence of a path.
 * Every public method accepts a null path and returns a neutral result for it.
 */
package cn.teldanor.socialsec.client.utils;

import java.io.File;

/**
 * File helpers on plain paths.
 */
public class FileUtils {

	/**
	 * Deletes a file, or a folder with everything in it. Does nothing for null.
	 */
	public static void deleteFile(String path) {
		if (path == null) {
			return;
		}
		deleteFile(new File(path));
	}

	private static void deleteFile(File file) {
		// Children go first because File.delete removes a folder only when it is empty. listFiles
		// gives null when the folder can't be read, and then only the delete below is tried.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * The file's length in bytes, 0 when it is missing or the path is null.
	 */
	public static long getFileSize(String path) {
		if (path == null) {
			return 0;
		}
		File file = new File(path);
		if (!file.exists()) {
			return 0;
		}
		return file.length();
	}

	/**
	 * The path of the folder holding the file, null for null.
	 */
	public static String getFolderName(String path) {
		if (path == null) {
			return null;
		}
		// getParent gives null for a bare name with no folder part, such as "a.jpg".
		return new File(path).getParent();
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}
}
