/*
 * Prepares game resources before entering MainActivity. With a network connection and enough free
 * space, the first run copies every bundled asset into internal storage on a worker thread, and
 * every run then asks updateClientSource to fetch the md5 resource data. An update dialog may be
 * shown through startToDownLoad; dismissUpdateDialog then applies local md5 and resource updates
 * on another thread and calls enterGame. enterGame, onStop and onResume share runInBackground and
 * updateFinished under the activity lock, so the switch to MainActivity waits until the activity
 * is visible again. The splash WebView reaches this activity through the "androidjs" bridge.
 */
package com.dalvolin.unchartedoceans;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.facebook.AppEventsLogger;
import com.dalvolin.download.UpdateListenerImpl;
import com.dalvolin.service.MainHandler;
import com.dalvolin.utils.FacebookUtils;
import com.dalvolin.utils.FileUtils;
import com.dalvolin.utils.updateClientSource;
import com.dalvolin.view.ShowProgressDialog;
import com.dalvolin.view.UpdateApplicationDialog;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * 用于检测更新，下载资源.
 */
public class SplashActivity extends Activity {
	private SharedPreferences mSharedPreferences;
	private UpdateApplicationDialog updateDialog;
	private boolean runInBackground = false;
	private boolean updateFinished = false;
	/**
	 * Static defaults used until onCreate measures the display; getScale and getDeviceWidth read
	 * these.
	 */
	public static int screenWidth = 480;
	public static int screenHeight = 800;
	private MainHandler mMainHandler;
	private WebView webView;
	private ShowProgressDialog mShowProgressDialog;
	private updateClientSource mUpdateClientSource;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		webView = (WebView) findViewById(R.id.splashWebview);
		// Runs before the display is measured, so getScale sees the value screenWidth already
		// holds: on a first launch the 480 default, giving an initial scale of 75.
		setUpWebview(webView, this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		mSharedPreferences = getSharedPreferences("voyage", MODE_PRIVATE);
		mMainHandler = new MainHandler(this);
		mShowProgressDialog = new ShowProgressDialog(this);
		mUpdateClientSource = new updateClientSource(this);
		copyFileFromAsset();
		Log.i("facebook", "facebook hash key0910=="
				+ FacebookUtils.getHashKey(this));
	}

	/*
	 * 拷贝assest内容到手机内存
	 */

	private void copyFileFromAsset() {
		// Set to true in the "voyage" preferences only after a full asset copy succeeds.
		Boolean isCopyed = mSharedPreferences.getBoolean("isCopyed", false);

		if (FileUtils.isNetworkConnected(this)) {
			if (!isCopyed) {
				// getFileFreeSize returns megabytes, so a copy starts only with at least 50 MB
				// free.
				if (getFileFreeSize() < 50) {
					showShortMemorydialog();
				} else {
					showProgressDialog();
					startCopyFile();
				}

			} else {
				mUpdateClientSource.downLoadmd5Resource();
			}
		} else {
			// Offline: the dialog's only button finishes the activity, so no copy or update is
			// attempted.
			findViewById(R.id.splashWebview).setBackgroundResource(
					R.drawable.page_background);
			disConnectNetDialog();

		}
	}

	public void startCopyFile() {

		// Copying runs off the main thread; dialog and update work are posted back through
		// mMainHandler. On IOException the flag stays false, so the next launch copies again.
		new Thread(new Runnable() {
			public void run() {
				try {
					String[] filePaths = getAssets().list("");
					FileUtils.copy(getApplicationContext(), filePaths, null);
					mSharedPreferences.edit().putBoolean("isCopyed", true)
							.commit();
					mMainHandler.post(new Runnable() {
						public void run() {
							hideProgressDialog();
							mUpdateClientSource.downLoadmd5Resource();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void showProgressDialog() {
		// Guard against showing the same progress dialog twice.
		if (!mShowProgressDialog.isShowing()) {
			mShowProgressDialog.show();
		}

	}

	public void hideProgressDialog() {
		// onDestroy sets the field to null, so a late call is skipped instead of failing.
		if (mShowProgressDialog != null) {
			mShowProgressDialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * 进入游戏
	 */
	public synchronized void enterGame() {
		// Recorded before the check, so that if the activity is stopped now, onResume can still
		// switch to MainActivity. The worker thread calls this too, so the flags are read and set
		// under the same lock as onStop and onResume.
		updateFinished = true;
		if (!runInBackground) {
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			finish();
		}

	}

	/*
	 * 退出游戏
	 */
	public void onExit() {

		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
			updateDialog = null;
		}
		finish();
	}

	/**
	 * 弹出hint提示框.
	 */
	public void startToDownLoad(final Map<String, String> updateData) {
		// Nothing is posted once the activity is finishing.
		if (isFinishing()) {
			return;
		}
		mMainHandler.post(new Runnable() {
			public void run() {
				// The dialog is always assigned but shown only for non-empty data;
				// dismissUpdateDialog needs this non-null reference to move on to the game.
				updateDialog = new UpdateApplicationDialog(SplashActivity.this,
						updateData,
						new UpdateListenerImpl(SplashActivity.this),
						mMainHandler);
				if (updateData.size() > 0)
					updateDialog.show();
			}
		});
	}

	public void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getString(R.string.str_exit_tips));
		builder.setPositiveButton(this.getString(R.string.str_sure),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						onExit();

					}
				});
		builder.setNegativeButton(this.getString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void dismissUpdateDialog() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Only the first call with a live dialog applies updates and enters the game;
				// later calls find null and do nothing.
				if (updateDialog != null) {
					updateDialog.dismiss();
					updateDialog = null;
					// File updates run on a new thread: md5 data, then resources, then enterGame,
					// which is synchronized for this caller.
					new Thread(new Runnable() {
						@Override
						public void run() {
							FileUtils.updateLocalMd5(getFilesDir(),
									mUpdateClientSource.curVersion);
							FileUtils.updateLocalResource(getFilesDir());
							enterGame();
						}
					}).start();
				}
			}

		});
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "JavascriptInterface" })
	static void setUpWebview(WebView webView, Object androidjs) {
		if (webView != null) {
			// Fully transparent, so the layout background shows through the page.
			webView.setBackgroundColor(0x00000000);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(false);
			webView.setInitialScale(getScale());
			// Software layering is requested only on API 11 and later, where setLayerType exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			webView.requestFocus();
			// The page reaches the activity as "androidjs". Only its @JavascriptInterface
			// methods (here reload and getDeviceWidth) are exposed from API 17 on.
			webView.addJavascriptInterface(androidjs, "androidjs");
		}
	}

	private static int getScale() {
		// Scale is a percentage of a 640-pixel-wide page: 720 px gives 1.125, then 112; 480 px
		// gives 75.
		float val = (float) screenWidth / 640;
		val = val * 100f;
		return (int) val;

	}

	@JavascriptInterface
	public void reload() {
		// A page-side reload ends this activity through onExit.
		onExit();
	}

	@JavascriptInterface
	public int getDeviceWidth() {
		return screenWidth;
	}

	private void showShortMemorydialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this
				.getString(R.string.str_short_available_memory));
		builder.setCancelable(false);
		builder.setPositiveButton(this.getString(R.string.str_sure),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						onExit();
					}
				});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	public int getFileFreeSize() {
		File file = getFilesDir();
		if (file == null || !file.exists()) {
			return 0;
		}
		StatFs stat = new StatFs(file.getAbsolutePath());
		long blockSize = stat.getBlockSize();
		long freeBlocks = stat.getFreeBlocks();
		// Free bytes divided down to megabytes; 4096-byte blocks with 25600 free give 100. The
		// kilobyte value is cast to int before the last division.
		return (int) (blockSize * freeBlocks / 1024) / 1024;
	}

	@Override
	protected synchronized void onStop() {
		super.onStop();
		runInBackground = true;
	}

	@Override
	protected synchronized void onResume() {
		super.onResume();
		try {
			AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the update finished while the activity was stopped, the switch to MainActivity is
		// done now.
		if (runInBackground) {
			runInBackground = false;
			if (updateFinished) {
				enterGame();
			}

		}
	}

	@Override
	public void onDestroy() {

		if (mShowProgressDialog != null) {
			mShowProgressDialog.dismiss();
		}
		mShowProgressDialog = null;

		mUpdateClientSource.setPromptShowing(true);
		super.onDestroy();
	}

	public void disConnectNetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getString(R.string.str_disconnect_network));
		builder.setCancelable(false);
		builder.setPositiveButton(this.getString(R.string.str_sure),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Closes the activity directly, without going through onExit.
						finish();
					}
				});

		final AlertDialog dialog = builder.create();
		dialog.show();
	}
}
