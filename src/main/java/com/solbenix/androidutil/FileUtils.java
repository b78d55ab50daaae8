/*
 * Copies and deletes file trees. copy walks a directory by entry name and hands each regular file
 * to copyFile, making target folders as it goes. deleteTree removes a directory's contents depth
 * first and deletes symbolic links, found with isSymlink, instead of descending into them.
 */
package com.solbenix.androidutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
	/**
	 * Recursively copy files from source to target
	 */
	public static void copy(File source, File target) throws IOException {
		// Anything that is not a regular file takes the directory branch, so a missing source only
		// creates an empty target directory.
		if (source.isFile()) {
			copyFile(source, target);
		} else {
			if (!target.exists()) {
				target.mkdirs();
			}
			// list returns null when source is not a directory or cannot be read, and then nothing
			// is copied.
			String[] segments = source.list();
			if (segments != null) {
				for (String segment : segments) {
					copy(new File(source, segment), new File(target, segment));
				}
			}
		}

	}

	public static boolean delete(File object) throws IOException {
		return deleteTree(object, false);
	}

	public static boolean deleteTree(File object, boolean recursing) throws IOException {
		if (object.isDirectory()) {
			File[] files = object.listFiles();
			if (files != null) {
				for (File file : files) {
					// A link is deleted by itself, so the walk never follows it into its target.
					if (!isSymlink(file)) {
						deleteTree(file, false);
					} else {
						try {
							file.delete();
						} catch (Exception e) {
						}
					}
				}
			}
		}

		// With recursing true, only the contents are removed and the result is true. Otherwise the
		// result reports whether this object itself was deleted, which is false for a directory
		// that still holds entries.
		if (!recursing) {
			return object.delete();
		}
		return true;
	}

	public static void copyFile(File source, File target) throws IOException {
		if (!target.getParentFile().exists()) {
			target.getParentFile().mkdirs();
		}
		try (FileInputStream fileInputStream = new FileInputStream(source);
			 FileOutputStream fileOutputStream = new FileOutputStream(target)) {
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream; each pass copies up to 1024 bytes.
			while ((length = fileInputStream.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, length);
			}
		}
	}

	public static boolean isSymlink(File file) throws IOException {
		if (file.getParent() != null) {
			// With the parent resolved first, only the last path element can differ between the
			// canonical and absolute forms, so a link higher up the path does not count.
			File canonicalPath = file.getParentFile().getCanonicalFile();
			file = new File(canonicalPath, file.getName());
		}
		return !file.getCanonicalFile().equals(file.getAbsoluteFile());
	}
}
