/*
 * Static helpers for sharing a screenshot: capture the window's root view as a bitmap, pick a PNG
 * path on external storage or in the cache directory, and write the bitmap there. Later they
 * delete the file and recycle the bitmap.
 */
package com.dalvolin.service;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片复杂处理服务类（分享截图）
 * 
 * 
 */
public class ImageService {

	/**
	 * 保存BitMap到指定路径
	 * 
	 * @param bitmap
	 * @param path
	 */
	public static void saveBitmapToFile(Bitmap bitmap, String path) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			if (fos != null) {
				try {
					// PNG is lossless, so the quality value 100 has no effect; close runs in
					// finally even if compress or flush throws.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 画面截屏取得一张BIMP图
	 * 
	 * @param activity
	 * @return
	 */
	public static Bitmap takeScreenShot(Activity activity) {
		View cacheView = activity.getWindow().getDecorView()
				.getRootView();
		// The bitmap comes from the root view's drawing cache, which stays enabled after this
		// call.
		cacheView.setDrawingCacheEnabled(true);
		cacheView.buildDrawingCache();
		return cacheView.getDrawingCache();
	}

	/**
	 * 取得分享图片路径
	 * 
	 * @param content
	 * @return
	 */
	public static String getShareImagePath(Activity content) {
		String imagePath;
		String sdStatus = Environment.getExternalStorageState();
		// 检测sd是否可用
		if (!Environment.MEDIA_MOUNTED.equals(sdStatus)) {
			imagePath = content.getCacheDir().getAbsolutePath()
					+ "/voyage_share.png";

		} else {
			imagePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/voyage_share.png";

		}
		return imagePath;
	}

	/**
	 * 清空分享使用的图片
	 * 
	 * @param path
	 */
	public static void clearShareImage(String path) {
		if (path != null && !TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.isFile() && file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * 释放资源
	 * 
	 * @param bitmap
	 */
	public static void recycle(Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
}
