/*
 * Hosts the game page in a WebView and serves the page's JavaScript calls: creating an order and
 * passing it to in-app billing, sharing a screenshot, playing music and sounds, and checking for
 * resource updates. onCreate builds the helpers that every other method uses, so nothing here may
 * be called before it. Work that leaves the UI thread reports back through mMainHandler, by
 * message for orders and shares and by posted runnables for the update dialog. An update ends in
 * dismissUpdateDialog, which swaps in the fetched md5 list, clears the temp folder and reloads the
 * page.
 */
package com.dalvolin.unchartedoceans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.facebook.AppEventsLogger;
import com.dalvolin.download.DownloadListener;
import com.dalvolin.download.FileDownloader;
import com.dalvolin.download.UpdateListenerImpl;
import com.dalvolin.service.GoogleBillingService;
import com.dalvolin.service.ImageService;
import com.dalvolin.service.MainHandler;
import com.dalvolin.service.MusicService;
import com.dalvolin.utils.FileUtils;
import com.dalvolin.utils.updateClientSource;
import com.dalvolin.view.ShowProgressDialog;
import com.dalvolin.view.UpdateApplicationDialog;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * 游戏主界面：显示游戏页面，响应页面的支付、分享、音乐和更新请求.
 */
public class MainActivity extends Activity {
	/**
	 * Set and cleared inside runnables posted to mMainHandler, and in onDestroy. While it is
	 * non-null, dismissUpdateDialog still has an update to finish.
	 */
	private UpdateApplicationDialog updateDialog;
	private MainHandler mMainHandler;
	private WebView webView;
	private ShowProgressDialog mShowProgressDialog;
	private updateClientSource mUpdateClientSource;
	private MusicService mMusicService;
	private GoogleBillingService mGoogleBillingService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		webView = (WebView) findViewById(R.id.mainWebview);
		SplashActivity.setUpWebview(webView, this);
		mMainHandler = new MainHandler(this);
		mShowProgressDialog = new ShowProgressDialog(this);
		mMusicService = new MusicService(this);
		mGoogleBillingService = new GoogleBillingService(this);
		mUpdateClientSource = new updateClientSource(this);
		// The page is loaded from the files dir, where FileUtils.copy and the updates put the
		// resources, so updated files are what the page sees.
		webView.loadUrl("file://" + getFilesDir() + "/index.html");
	}

	/*
	 * 生成订单：游戏服务器返回JSON(status, thirdProductId, orderSn)，交给MainHandler
	 */
	@JavascriptInterface
	public void createOrder(final String orderUrl, final int payType) {
		// The page calls in on a WebView thread, so the dialog is shown through runOnUiThread. The
		// request gets its own thread because FileDownloader blocks until the answer is saved.
		runOnUiThread(new Runnable() {
			public void run() {
				showProgressDialog();
			}
		});
		new Thread(new Runnable() {
			public void run() {
				// arg1 is 1 when the server answered, 0 when it did not.
				final Message message = mMainHandler.obtainMessage(
						MainHandler.WHAT_CREATE_ORDER, 0, payType);
				// The answer is saved in the cache dir under the URL's last segment (ok.json for
				// an order URL ending in /ok.json), then read back as text.
				new FileDownloader(orderUrl, getCacheDir())
						.download(new DownloadListener() {
							@Override
							public void onSuccess(String filename, int versionCode) {
								// An answer that can't be read leaves arg1 at 0, the same as no
								// answer.
								try {
									message.obj = FileUtils.readText(new File(filename));
									message.arg1 = 1;
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(String msg) {
							}
						});
				// download calls its listener before returning, so the message is sent exactly
				// once, after either outcome.
				message.sendToTarget();
			}
		}).start();
	}

	/**
	 * Not exposed to the page. The tests see orderSn come back as the purchase's developer
	 * payload.
	 */
	public void payGWOrder(String productId, String orderSn) {
		mGoogleBillingService.purchaseItem(this, productId, orderSn);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is handed to the billing service, which needs it to finish a
		// purchase.
		mGoogleBillingService.onInAppBillingComplete(requestCode, resultCode, data);
	}

	/*
	 * 截屏分享
	 */
	@JavascriptInterface
	public void shareScreen() {
		// The page calls from another thread, so the screenshot of this activity is taken and
		// saved on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Bitmap bitmap = ImageService.takeScreenShot(MainActivity.this);
				// arg1 starts as WHAT_SHARE_ERROR and becomes WHAT_SHARE_SUCCESS only when a
				// bitmap came back.
				Message message = mMainHandler.obtainMessage(MainHandler.WHAT_SCREEN,
						MainHandler.WHAT_SHARE_ERROR, 0);
				if (bitmap != null) {
					ImageService.saveBitmapToFile(bitmap,
							ImageService.getShareImagePath(MainActivity.this));
					message.arg1 = MainHandler.WHAT_SHARE_SUCCESS;
				}
				message.sendToTarget();
			}
		});
	}

	/**
	 * Shares the PNG that shareScreen saved, so that file must already exist at getShareImagePath.
	 */
	public void startShareChoose() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File(ImageService.getShareImagePath(this))));
		startActivity(Intent.createChooser(intent, getString(R.string.str_share)));
	}

	@JavascriptInterface
	public void playMusic(String fileName, int loopType) {
		mMusicService.playFromFilesDir(fileName, loopType);
	}

	@JavascriptInterface
	public void playSound(String fileName) {
		mMusicService.playFromFilesDirSound(fileName);
	}

	@JavascriptInterface
	public void stopMusic() {
		mMusicService.stopMusic();
	}

	@JavascriptInterface
	public void checkUpdate() {
		// Runs the same md5 comparison as the splash screen. Changes come back through
		// startToDownLoad; with none, nothing happens on this activity.
		mUpdateClientSource.downLoadmd5Resource();
	}

	public void showProgressDialog() {
		// The check keeps a second order from showing the dialog again while one is already up.
		if (!mShowProgressDialog.isShowing()) {
			mShowProgressDialog.show();
		}
	}

	public void hideProgressDialog() {
		// A null check, because onDestroy calls this too.
		if (mShowProgressDialog != null) {
			mShowProgressDialog.dismiss();
		}
	}

	/**
	 * Called from updateClientSource's worker thread, so the dialog is built in a runnable posted
	 * to mMainHandler. A finishing activity gets no dialog.
	 */
	public void startToDownLoad(final Map<String, String> updateData) {
		if (isFinishing()) {
			return;
		}
		mMainHandler.post(new Runnable() {
			public void run() {
				updateDialog = new UpdateApplicationDialog(MainActivity.this,
						updateData, new UpdateListenerImpl(MainActivity.this),
						mMainHandler);
				updateDialog.show();
			}
		});
	}

	/*
	 * 更新完成：更新本地md5与资源后重新加载页面
	 */
	public void dismissUpdateDialog() {
		// The null check makes any later call a no-op, so the md5 swap and the reload happen once
		// per dialog.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (updateDialog != null) {
					updateDialog.dismiss();
					updateDialog = null;
					// The file moves and deletions run off the UI thread; the reload is posted
					// back only after both are done, so the page sees the new files.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// curVersion was set by compareMd5 when this update's server list was
							// read.
							FileUtils.updateLocalMd5(getFilesDir(),
									mUpdateClientSource.curVersion);
							// Must follow updateLocalMd5, because it deletes the temp folder that
							// still holds the fetched md5 list.
							FileUtils.updateLocalResource(getFilesDir());
							mMainHandler.post(new Runnable() {
								public void run() {
									webView.reload();
								}
							});
						}
					}).start();
				}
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
						finish();
					}
				});
		builder.setNegativeButton(this.getString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never closes the game directly: returning true consumes the key, so the default
		// finish is skipped and the exit dialog decides.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		mMusicService.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// A failure to report activation is only printed and does not keep the music from
			// resuming.
			AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		mMusicService.resume();
	}

	@Override
	public void onDestroy() {
		// Releases music and billing, then deletes the shared screenshot file; the tests check
		// that the file is gone after destroy.
		mMusicService.release();
		mGoogleBillingService.disconnect();
		ImageService.clearShareImage(ImageService.getShareImagePath(this));
		hideProgressDialog();
		if (updateDialog != null) {
			updateDialog.dismiss();
			updateDialog = null;
		}
		// Setting promptShowing makes any later update failure skip its prompt, so no dialog is
		// built for this finished activity.
		mUpdateClientSource.setPromptShowing(true);
		super.onDestroy();
	}
}
