/*
 * File-system helpers: byte copies of files, streams and directory trees, recursive size and
 * deletion, whole-file reads and writes of UTF-8 text, a writability probe and extension lookup.
 * The directory methods recurse through File.listFiles, and the text methods pair a UTF-8 read
 * with a UTF-8 write.
 */
package com.fenvelin.libs.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class FileUtils {
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;

	/**
	 * Copies in 1 KB chunks; FileOutputStream creates the target or truncates an existing one.
	 */
	public static void copyFile(File in, File out) throws IOException {
		InputStream inStream = new FileInputStream(in);
		OutputStream outStream = new FileOutputStream(out);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = inStream.read(buf)) > 0) {
			outStream.write(buf, 0, len);
		}

		inStream.close();
		outStream.close();
	}

	/**
	 * Returns true whenever it returns normally; a failure shows up as an exception from copyFile,
	 * and the results of recursive calls are not checked.
	 */
	public static boolean copyDirectory(File inSource, File inDest) throws IOException {
		boolean success = true;
		if (!inSource.isDirectory()) {
			throw new IllegalArgumentException("Files must be directories");
		}

		// If mkdirs fails, the later copyFile call fails with FileNotFoundException.
		inDest.mkdirs();

		File[] files = inSource.listFiles();

		// inSource is known to be a directory here, so null means the listing failed; nothing is
		// copied.
		if (files == null)
			return true;

		for (int i = 0; i < files.length; i++) {
			File newFile = new File(inDest.getAbsoluteFile() + File.separator + files[i].getName());
			if (files[i].isDirectory()) {
				copyDirectory(files[i], newFile);
			} else {
				copyFile(files[i], newFile);
			}
		}

		return success;
	}

	/**
	 * dir must be a readable directory: for anything else listFiles returns null and the loop
	 * throws NullPointerException.
	 */
	public static long dirSize(File dir) {

		long result = 0;
		File[] fileList = dir.listFiles();
		for (int i = 0; i < fileList.length; i++) {
			// Recursive call if it's a directory
			if (fileList[i].isDirectory()) {
				result += dirSize(fileList[i]);
			} else {
				// Sum the file size in bytes
				result += fileList[i].length();
			}
		}
		return result; // return the file size
	}

	/**
	 * Children are deleted first because File.delete fails on a directory that is not empty; one
	 * failure marks the result false but the remaining entries are still tried.
	 */
	public static boolean deleteFile(File fichier) {

		boolean success = true;

		if (fichier.isDirectory()) {
			File[] files = fichier.listFiles();

			for (int i = 0; i < files.length; i++) {
				if (!deleteFile(files[i])) {
					success = false;
				}
			}
		}
		// si la suppression échoue, le résultat est un échec
		if (!fichier.delete()) {
			success = false;
		}
		return (success);
	}

	private static String getStringFromInputStream(InputStream is) {
		try {
			ByteArrayOutputStream result = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			// Reading stops on -1; any exception, including a decoding problem, makes the method
			// return null.
			while ((length = is.read(buffer)) > 0) {
				result.write(buffer, 0, length);
			}

			byte[] bytesResult = result.toByteArray();
			result.close();
			// Returns null on any read error; getStringFromFile closes the input stream.
			return new String(bytesResult, "UTF-8");
		} catch (Exception e) {
		}

		return null;
	}

	public static String getStringFromFile(String _path) {
		File input = new File(_path);
		return getStringFromFile(input);
	}

	public static String getStringFromFile(File _file) {
		// try-with-resources closes the stream, so getStringFromInputStream must not close it; a
		// missing or unreadable file returns null.
		try (InputStream in = new FileInputStream(_file)) {
			return getStringFromInputStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean writeStringToFile(String _content, File _file) {
		try {
			// Written as UTF-8, matching the read in getStringFromInputStream.
			PrintWriter out = new PrintWriter(_file, "UTF-8");
			out.write(_content);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Overwrites the destination; the caller's input stream is read to the end but left open.
	 */
	public static void writeInputStreamToFile(InputStream _inputStream, File _destination) throws IOException {
		try (FileOutputStream out = new FileOutputStream(_destination, false)) {
			byte[] b = new byte[DEFAULT_BUFFER_SIZE];
			int n;
			while ((n = _inputStream.read(b)) != -1) {
				out.write(b, 0, n);
			}
		}
	}

	public static boolean isPathReallyWritable(String path) {
		return isPathReallyWritable(new File(path));
	}

	/**
	 * Proves writability by creating a subdirectory and a file inside it and then removing both,
	 * rather than trusting canWrite alone.
	 */
	public static boolean isPathReallyWritable(File path) {
		try {
			if (path.canWrite()) {
				String path_work = path.getAbsolutePath() + File.separator + "fenvelin_tmp_test_dir";
				File f = new File(path.getAbsolutePath() + File.separator + "fenvelin_tmp_test_dir" + File.separator + "fenvelin_tmp_test_file.txt");
				// Leftovers from an earlier probe are removed first, file before directory, so
				// that mkdir can succeed.
				f.delete();
				File f2 = new File(path_work);
				f2.delete();

				if (f2.mkdir() == false) {
					return false;
				}
				try {
					FileWriter tmpWriter = new FileWriter(f);
					tmpWriter.write("test_file");
					tmpWriter.close();
					f.delete();
					f2.delete();
					return true;
				} catch (Exception e) {
					f2.delete();
					return false;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Neither stream is closed or flushed here; the caller owns both.
	 */
	public static void copy(InputStream in, OutputStream out) throws Exception {
		byte bufferTemp[] = new byte[1024];
		int n;
		while ((n = in.read(bufferTemp)) > 0) {
			out.write(bufferTemp, 0, n);
		}
	}

	public static byte[] readAllBytes(String path) throws IOException {
		File file = new File(path);
		// The whole file is held in one array, so files above 2 GB do not fit.
		byte[] bytes = new byte[(int) file.length()];

		try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
			// readFully throws EOFException if the file is shorter than the length read earlier.
			dis.readFully(bytes);
		}

		return bytes;
	}

	/**
	 * Return values from the recursive calls are ignored; the result is whether the final delete
	 * of the top directory succeeded, which fails if any child is left.
	 */
	public static boolean deleteDirectory(File directoryToBeDeleted) {
		if (directoryToBeDeleted.exists()) {
			File files[] = directoryToBeDeleted.listFiles();
			if (files == null)
				return true;
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return directoryToBeDeleted.delete();
	}

	/**
	 * Lower-cased text after the last dot: "A.TAR" gives "tar", while ".bashrc", "name." and
	 * "name" all give null.
	 */
	public static String getExtension(String fileName) {
		String extension = null;

		int i = fileName.lastIndexOf('.');

		if (i > 0 && i < fileName.length() - 1) {
			extension = fileName.substring(i + 1).toLowerCase();
		}
		return extension;
	}

}
