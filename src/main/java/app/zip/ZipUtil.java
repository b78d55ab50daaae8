/*
 * Extracts a zip archive into a directory and packs a directory tree into a zip archive, copying
 * bytes through 4096-byte buffers. unzip resolves each entry's canonical path and throws
 * SecurityException for any entry outside the destination; zip first gathers every regular file
 * with listFilesRecursive, then writes each one as an entry named relative to the source
 * directory.
 */
package app.zip;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	public void unzip(String zipFilePath, String destDirectory) throws IOException {
		File destDir = new File(destDirectory);
		if (!destDir.isDirectory()) {
			destDir.mkdirs();
		}
		ZipInputStream zipIn = new ZipInputStream(new FileInputStream(
				zipFilePath));
		try {
			String canonicalDest = destDir.getCanonicalPath();
			ZipEntry entry = zipIn.getNextEntry();

			// iterates over entries in the zip file
			while (entry != null) {
				final String filePath = destDirectory + "/" + entry.getName();
				File entryfile = new File(filePath);
				// The canonical form collapses ".." segments, so an entry "../x" extracted into /d
				// resolves to /x and fails the check below; adding File.separator to the prefix
				// keeps a sibling such as /dx from passing.
				String canonicalPath = entryfile.getCanonicalPath();
				// reject entries that would be written outside the destination directory
				if (!canonicalPath.equals(canonicalDest)
						&& !canonicalPath.startsWith(canonicalDest + File.separator)) {
					zipIn.close();
					throw new SecurityException("Unsafe zip file");
				}
				if (entry.isDirectory()) {
					entryfile.mkdirs();
				} else {
					entryfile.getParentFile().mkdirs(); // Create the necessary dirs
					// false truncates any existing file of the same name instead of appending to
					// it.
					FileOutputStream out = new FileOutputStream(filePath, false);
					try {
						byte[] buffer = new byte[4096];
						int bc;
						// read returns -1 at the end of the current entry, not at the end of the
						// archive.
						while ((bc = zipIn.read(buffer, 0, buffer.length)) != -1) {
							out.write(buffer, 0, bc);
						}
						zipIn.closeEntry();
					} finally {
						out.close();
					}
				}

				entry = zipIn.getNextEntry();
			}
		} finally {
			zipIn.close();
		}
	}

	/**
	 * Adds absolute paths of regular files depth-first to the shared list; the returned array
	 * holds everything in that list, including paths added before this call.
	 */
	String[] listFilesRecursive(File folder, ArrayList<String> files) {
		File[] list = folder.listFiles();
		for (int i = 0; i < list.length; i++) {
			if (list[i].isFile())
				files.add(list[i].getAbsolutePath());
			else
				listFilesRecursive(list[i], files);
		}
		String[] ret = new String[files.size()];
		files.toArray(ret);
		return ret;
	}

	/**
	 * Zips all files below sourceDir into the zip file at out, with entry names
	 * relative to sourceDir.
	 */

	public void zip(String sourceDir, String out) throws IOException {
		String[] source = listFilesRecursive(new File(sourceDir),new ArrayList<String>());
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(out)));
		try {
			byte data[] = new byte[4096];

			for (int i = 0; i < source.length; i++) {
				FileInputStream fi = new FileInputStream(source[i]);

				try {
					// Drops sourceDir plus one separator, so "/s/a/b.txt" under "/s" becomes
					// "a/b.txt"; this holds when sourceDir is absolute and has no trailing
					// separator.
					String meta = source[i].substring(sourceDir.length() + 1);
					ZipEntry entry = new ZipEntry(meta);
					zos.putNextEntry(entry);
					int count;
					while ((count = fi.read(data, 0, 4096)) != -1) {
						zos.write(data, 0, count);
					}
				} finally {
					zos.closeEntry();
					fi.close();
				}
			}
		} finally {
			zos.close();
			Log.d("ZipUtil", "zipped " + source.length + " files");
		}

	}

}
