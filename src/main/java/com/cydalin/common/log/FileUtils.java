package com.cydalin.common.log;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the logging package: LogConfig creates its config file and its log folder with them.
 */
final class FileUtils {
	private FileUtils() {
	}

	/**
	 * Creates the file, with its parent folders; true when it exists afterwards.
	 */
	static boolean create(File file) {
		if (file.exists()) {
			return true;
		}
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			return false;
		}
		try {
			return file.createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Creates the folder, with its parents; true when it exists afterwards.
	 */
	static boolean create(String dirPath) {
		File dir = new File(dirPath);
		return dir.isDirectory() || dir.mkdirs();
	}

	static boolean isWritable(String dirPath) {
		File dir = new File(dirPath);
		return dir.isDirectory() && dir.canWrite();
	}
}
