/*
 * Fetches one URL over HTTP on the caller's thread and saves a 200 answer into a directory, naming
 * the file after the last segment of the URL's path. The outcome goes to a DownloadListener:
 * onFailure for any other code or an IOException, otherwise onSuccess once the connection is
 * closed.
 */
package com.dalvolin.download;

import com.dalvolin.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载器：同步下载一个文件到指定目录.
 */
public class FileDownloader {
	private String url;
	private File dir;

	/**
	 * @param url
	 *            要下载的文件地址
	 * @param dir
	 *            存放目录，文件名取地址的最后一段
	 */
	public FileDownloader(String url, File dir) {
		this.url = url;
		this.dir = dir;
	}

	/**
	 * Downloads on the calling thread. A 200 answer is saved as dir/<the url's last segment> and
	 * reported with its path and the server's version of the file (Last-Modified in seconds, 0
	 * when the answer gives none); anything else is reported as a failure.
	 */
	public void download(DownloadListener listener) {
		File file;
		int versionCode;
		try {
			URL address = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) address.openConnection();
			try {
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					listener.onFailure("HTTP " + code + " for " + url);
					return;
				}
				String path = address.getPath();
				// For a path "/data/md5.txt" the name is "md5.txt", so two URLs that end the same
				// way write the same file in dir.
				file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
				FileUtils.writeFile(connection.getInputStream(), file);
				// Milliseconds become seconds and are cast to int: 1500000000000 ms gives
				// 1500000000.
				versionCode = (int) (connection.getLastModified() / 1000);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			listener.onFailure(String.valueOf(e.getMessage()));
			return;
		}
		// onSuccess is called outside the try, so an exception thrown by the listener is never
		// turned into an onFailure call.
		listener.onSuccess(file.getAbsolutePath(), versionCode);
	}
}
