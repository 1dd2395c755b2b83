/*
 * Checks the game's resources against the server. It downloads the server's md5 list into the temp
 * folder, compares it with the local list entry by entry, and hands the changed entries to the
 * owning activity, which shows the update dialog. Fetching and comparing run on one worker thread,
 * so the activity's startToDownLoad and enterGame are called from that thread. The fetched list
 * stays in the temp folder until the update swaps it in through FileUtils using curVersion. Any
 * failure ends in a single blocking prompt that closes the activity, guarded by promptShowing.
 */
package com.dalvolin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.dalvolin.download.DownloadListener;
import com.dalvolin.download.FileDownloader;
import com.dalvolin.unchartedoceans.MainActivity;
import com.dalvolin.unchartedoceans.R;
import com.dalvolin.unchartedoceans.SplashActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 检查资源更新：比较服务器与本地的md5列表.
 */
public class updateClientSource {
	public static final String TAG = updateClientSource.class.getSimpleName();
	private static final String UrlAddress = "http://update.example";
	/** The version of the server's md5 list, read by downLoadmd5Resource. */
	public int curVersion;
	private Activity mActivity;
	/**
	 * Once true, promptLogOut does nothing. The first prompt sets it, and MainActivity sets it in
	 * onDestroy.
	 */
	private boolean promptShowing = false;

	/**
	 * @param activity
	 *            SplashActivity或MainActivity
	 */
	public updateClientSource(Activity activity) {
		mActivity = activity;
	}

	public void setPromptShowing(boolean promptShowing) {
		this.promptShowing = promptShowing;
	}

	/**
	 * On a worker thread, fetches the server's md5 list into the temp folder and hands the
	 * entries whose md5 differs from the local list's, or that it lacks, to the activity's
	 * startToDownLoad. With none, SplashActivity enters the game; a list that can't be fetched
	 * prompts the log out.
	 */
	public void downLoadmd5Resource() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File tempDir = new File(mActivity.getFilesDir(), FileUtils.TEMP_DIR);
				// The folder is made first, because FileDownloader writes into it without creating
				// it.
				tempDir.mkdirs();
				new FileDownloader(UrlAddress + "/" + FileUtils.MD5_LIST, tempDir)
						.download(new DownloadListener() {
							@Override
							public void onSuccess(String filename, int versionCode) {
								try {
									// Parse errors also end in the prompt, such as a first line
									// that is not a number.
									compareMd5(new File(filename));
								} catch (Exception e) {
									e.printStackTrace();
									promptLogOut();
								}
							}

							@Override
							public void onFailure(String msg) {
								Log.w(TAG, "md5 list not fetched: " + msg);
								promptLogOut();
							}
						});
			}
		}).start();
	}

	private void compareMd5(File serverList) throws IOException {
		Map<String, String> serverMd5 = new HashMap<String, String>();
		// The server list is parsed first, so a broken server list throws before anything is
		// compared.
		int version = readMd5List(serverList, serverMd5);
		Map<String, String> localMd5 = new HashMap<String, String>();
		File localList = new File(mActivity.getFilesDir(), FileUtils.MD5_LIST);
		// Without a local list, every server entry counts as changed.
		if (localList.exists()) {
			readMd5List(localList, localMd5);
		}
		// curVersion is set even when nothing differs.
		curVersion = version;
		Map<String, String> updateData = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : serverMd5.entrySet()) {
			// get gives null for a path the local list lacks, which never equals an md5, so new
			// files are included. Server "/data/a.txt x1" against local "/data/a.txt x0" puts
			// /data/a.txt in updateData. Entries found only in the local list are ignored.
			if (!entry.getValue().equals(localMd5.get(entry.getKey()))) {
				updateData.put(entry.getKey(), entry.getValue());
			}
		}
		// With no changes, only SplashActivity moves on; a MainActivity is left as it is.
		if (updateData.size() > 0) {
			if (mActivity instanceof SplashActivity) {
				((SplashActivity) mActivity).startToDownLoad(updateData);
			} else if (mActivity instanceof MainActivity) {
				((MainActivity) mActivity).startToDownLoad(updateData);
			}
		} else if (mActivity instanceof SplashActivity) {
			((SplashActivity) mActivity).enterGame();
		}
	}

	/**
	 * Reads the list's "<path> <md5>" lines into entries and returns its version, the first line.
	 */
	private static int readMd5List(File list, Map<String, String> entries)
			throws IOException {
		// Each line is trimmed, so "\r\n" endings still parse. A line that does not split into
		// exactly two parts on single spaces is skipped, such as a blank line.
		String[] lines = FileUtils.readText(list).split("\n");
		for (int i = 1; i < lines.length; i++) {
			String[] entry = lines[i].trim().split(" ");
			if (entry.length == 2) {
				entries.put(entry[0], entry[1]);
			}
		}
		// The version is parsed last, so the entries are already filled when parseInt throws
		// NumberFormatException for a first line that is not a number.
		return Integer.parseInt(lines[0].trim());
	}

	/**
	 * Unless a prompt already shows, tells on the UI thread that the update failed; its OK closes
	 * the activity.
	 */
	public void promptLogOut() {
		// Checked and set on the calling thread before anything is posted, so two failures in a
		// row lead to one prompt.
		if (promptShowing) {
			return;
		}
		promptShowing = true;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage(mActivity.getString(R.string.str_update_failed));
				// Back can't dismiss it: OK is the only way out, and OK finishes the activity.
				builder.setCancelable(false);
				builder.setPositiveButton(mActivity.getString(R.string.str_sure),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								mActivity.finish();
							}
						});
				builder.create().show();
			}
		});
	}
}
