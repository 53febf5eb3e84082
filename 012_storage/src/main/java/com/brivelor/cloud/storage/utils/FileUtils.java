/*
 * Resolves app storage directories and provides file helpers for the cloud storage code.
 * getExternalFilesDir and getInternalFilesDir create the named directory when it is missing, and
 * the thumbnail and avatar helpers build on them. createFingerPrint hashes file contents and
 * createUniqueKey hashes a metadata string with MD5, both through toHexString and its HEX_DIGITS
 * table. closeSilently releases streams and channels in finally blocks so cleanup failures never
 * replace a method's result.
 */
package com.brivelor.cloud.storage.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class for file related functions.
 */
public class FileUtils {

	/**
	 * Subdirectory names meant for the dir argument of the two directory getters.
	 */
	public static final String CACHE_DIR = "cache";
	public static final String TMP_DIR = "tmp";
	public static final String LOG_DIR = ".log";
	public static final String THUMBNAIL_DIR = ".thumbnail";
	public static final String AVATAR_DIR = "avatar";
	public static final String PICTURE_DIR = "pictures";

	/**
	 * get android/data directory in sd card. Android file api is used when
	 * possible
	 * */
	public static File getExternalFilesDir(String dir, Context context) {
		// Context.getExternalFilesDir exists from API level 8 on; it can still yield null, in
		// which case the path is built by hand below.
		if (Build.VERSION.SDK_INT > 7) {
			File file = context.getExternalFilesDir(dir);
			if (file != null) {
				return file;
			}
		}
		// Fallback path: <external storage root>/Android/data/<package name>/<dir>, created if it
		// does not exist.
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Android/data/" + context.getPackageName() + "/" + dir;

		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	public static File getInternalFilesDir(String dir, Context context) {
		// getDir creates the directory when needed, so the mkdirs below only runs if that creation
		// failed.
		File file = context.getDir(dir, Context.MODE_PRIVATE);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * Create a fingerprint for the target file.
	 * 
	 * @param filename
	 *            The target file name.
	 * @return Fingerprint of the file.
	 */
	public static String createFingerPrint(String filename) {
		MessageDigest md5 = null;
		FileInputStream fis = null;
		byte[] buffer = new byte[8192];
		int numRead = 0;
		String md5Value = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(filename);
			InputStream in = new BufferedInputStream(fis);
			// read returns -1 at end of stream, which ends the loop; the file is hashed in
			// 8192-byte chunks.
			while ((numRead = in.read(buffer)) > 0) {
				md5.update(buffer, 0, numRead);
			}
			// MD5 yields 16 bytes, so the fingerprint is 32 uppercase hex characters.
			md5Value = toHexString(md5.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeSilently(fis);
		}
		// Stays null when the algorithm, the file or a read fails.
		return md5Value;
	}

	public static void closeSilently(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable t) {
				// do nothing
			}
		}
	}

	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// Masking first turns the signed byte into 0-255 so the index is never negative: byte
			// 0xA7 gives (0xA0 >>> 4) = 10 -> 'A', then 0x07 -> '7', so "A7".
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static int getFileSize(File file) {
		long size = file.length();
		// Lengths above Integer.MAX_VALUE (over 2 GiB) are reported as -1 instead of wrapping to a
		// wrong int.
		if (size > Integer.MAX_VALUE) {
			size = -1;
		}
		return (int) size;
	}

	public static String createUniqueKey(String filename, String kiiType,
			String mimetype, String filesize, String localUpdatedAt) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// Fields are joined with no separator, so the key depends only on the combined text:
			// "ab" + "c" and "a" + "bc" hash alike.
			String msg = filename + kiiType + mimetype + filesize
					+ localUpdatedAt;
			md5.update(msg.getBytes("UTF-8"));
			return toHexString(md5.digest());
		} catch (Exception e) {
			// Any failure, including a missing MD5 provider, yields null.
			return null;
		}
	}

	public static byte[] getFileBytes(String filename) {
		FileInputStream is = null;
		try {
			File f = new File(filename);
			is = new FileInputStream(f);
			byte[] data = new byte[is.available()];
			is.read(data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeSilently(is);
		}
	}

	public static boolean isInFolder(File rootdir, File file) {
		String rootpath = rootdir.getAbsolutePath();
		String filepath = file.getAbsolutePath();
		return filepath.startsWith(rootpath);
	}

	public static boolean isInThumbnailFolder(File file, Context context) {
		File thumbnailsDir = getInternalFilesDir(FileUtils.THUMBNAIL_DIR,
				context);
		// Checks the internal thumbnail directory first, then the external one; both lookups may
		// create their directory.
		if (isInFolder(thumbnailsDir, file)) {
			return true;
		}
		thumbnailsDir = FileUtils.getExternalFilesDir(FileUtils.THUMBNAIL_DIR,
				context);
		if (isInFolder(thumbnailsDir, file)) {
			return true;
		}
		return false;
	}

	public static void deleteThumbnail(Context context, String path) {
		if (!TextUtils.isEmpty(path)) {
			File target = new File(path);
			// Paths outside both thumbnail directories are left in place; an empty or null path
			// does nothing.
			if (FileUtils.isInThumbnailFolder(target, context)) {
				target.delete();
			}
		}
	}

	public static void deleteFile(String path) {
		if (!TextUtils.isEmpty(path)) {
			File target = new File(path);
			target.delete();
		}
	}

	public static String saveContactPic(byte[] data, Context context) {
		File dir = getInternalFilesDir(FileUtils.AVATAR_DIR, context);
		if (!dir.exists()) {
			dir.mkdirs();
			File nomedia = new File(dir, ".nomedia");
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The file is named after the current time in milliseconds plus ".jpg".
		String newname = System.currentTimeMillis() + ".jpg";
		File newFile = new File(dir, newname);
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(newFile);
			fout.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fout.close();
			} catch (Exception e2) {
			}
		}
		return newFile.getAbsolutePath();
	}

	public static String copyFile(File destFile, File srcFile) {
		String result = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel sChannel = null;
		FileChannel toChannel = null;
		try {
			fis = new FileInputStream(srcFile);
			sChannel = fis.getChannel();
			File parentFile = destFile.getParentFile();
			// Creating missing parent directories first lets FileOutputStream open a destination
			// in a new folder; a destination without a parent skips this.
			if (parentFile != null) {
				parentFile.mkdirs();
			}
			fos = new FileOutputStream(destFile);
			toChannel = fos.getChannel();
			// Copies the whole source, sChannel.size() bytes, starting at position 0 of the
			// destination.
			toChannel.transferFrom(sChannel, 0, sChannel.size());
			result = destFile.getAbsolutePath();
		} catch (IOException e) {
			Log.w("FileUtils", "copyFile", e);
		} finally {
			// Channels are closed before their streams; each close ignores its own failure.
			closeSilently(sChannel);
			closeSilently(toChannel);
			closeSilently(fis);
			closeSilently(fos);
		}
		// The destination's absolute path on success, null after an IOException.
		return result;
	}
}
