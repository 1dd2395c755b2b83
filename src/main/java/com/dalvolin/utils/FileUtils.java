/*
 * File plumbing for installing and updating the game's resources: copying assets into the files
 * dir, swapping in a fetched md5 list, clearing the update's temp folder, and writing and reading
 * streams through one copy loop that closes both ends. It also reports whether a network is
 * connected. updateLocalMd5 must run before updateLocalResource, since the latter deletes the temp
 * folder that holds the fetched list.
 */
package com.dalvolin.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件与网络工具.
 */
public class FileUtils {
	public static final String TAG = FileUtils.class.getSimpleName();
	/** The folder under the files dir that holds what the update fetches for itself. */
	public static final String TEMP_DIR = "update_temp";
	/** The md5 list: the first line is the resources' version, then one "<path> <md5>" a line. */
	public static final String MD5_LIST = "md5.txt";

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the manager gives null, which counts as not connected.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Copies the named assets of the asset folder parent (null for the root) into the files dir,
	 * under the same relative paths. A path whose list is not empty is a folder, and is walked.
	 */
	public static void copy(Context context, String[] filePaths, String parent)
			throws IOException {
		AssetManager assets = context.getAssets();
		for (String name : filePaths) {
			// Paths are relative to the asset root: parent "data" and name "ships.txt" give
			// "data/ships.txt", which is also the file's place under the files dir.
			String path = parent == null ? name : parent + "/" + name;
			String[] children = assets.list(path);
			// list gives an empty array for a plain file, so only folders recurse.
			if (children != null && children.length > 0) {
				copy(context, children, path);
			} else {
				File file = new File(context.getFilesDir(), path);
				// Parent folders are made first because FileOutputStream does not create them.
				file.getParentFile().mkdirs();
				writeFile(assets.open(path), file);
			}
		}
	}

	/**
	 * The md5 list fetched into the temp folder, of that version, becomes the local one.
	 */
	public static void updateLocalMd5(File filesDir, int version) {
		File fetched = new File(new File(filesDir, TEMP_DIR), MD5_LIST);
		// If the rename fails, the old local list stays in place and no log line is written.
		if (fetched.renameTo(new File(filesDir, MD5_LIST))) {
			Log.i(TAG, "local md5 list is now version " + version);
		}
	}

	/**
	 * Removes what the update fetched for itself, so that only the resources stay.
	 */
	public static void updateLocalResource(File filesDir) {
		File tempDir = new File(filesDir, TEMP_DIR);
		File[] files = tempDir.listFiles();
		if (files != null) {
			// A folder can't be deleted while it holds files, so its files are deleted first.
			for (File file : files) {
				file.delete();
			}
		}
		tempDir.delete();
	}

	public static void writeFile(InputStream in, File file) throws IOException {
		copyStream(in, new FileOutputStream(file));
	}

	public static String readText(File file) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(new FileInputStream(file), out);
		// Decoded as UTF-8 whatever the platform default is.
		return out.toString("UTF-8");
	}

	/**
	 * Copies the stream to out, then closes both.
	 */
	private static void copyStream(InputStream in, OutputStream out)
			throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			// read gives -1 at the end of the stream. Only the count read each time is written, so
			// a short last block is not padded.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
