package com.dalvolin.download;

/**
 * 下载响应监听器
 * 
 * 
 */
public interface DownloadListener {
	/**
	 * 下载成功
	 * 
	 * @param filename
	 *            文件存放文件名
	 * @param versionCode
	 *            下载的文件版本
	 */
	public void onSuccess(String filename, int versionCode);

	/**
	 * 下载失败
	 */
	public void onFailure(String msg);
}
