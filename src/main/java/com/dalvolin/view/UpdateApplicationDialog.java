/*
 * Shows a progress dialog and, on a background thread, downloads every file listed in the
 * constructor's map (relative path to expected MD5) into the app's files directory. Each
 * downloaded file is checked against its MD5. Verified files advance a GameView bar and a
 * percentage text, which is posted to the main thread. Files that fail go into failPaths, and
 * reDownLoad retries them in repeated passes. The listener's onUpdateSuccess fires only if the
 * retries did not give up.
 */
package com.dalvolin.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvolin.download.DownloadListener;
import com.dalvolin.download.FileDownloader;
import com.dalvolin.download.GameView;
import com.dalvolin.download.UpdateListener;
import com.dalvolin.service.MainHandler;
import com.dalvolin.unchartedoceans.MainActivity;
import com.dalvolin.unchartedoceans.R;
import com.dalvolin.unchartedoceans.SplashActivity;
import com.dalvolin.utils.MD5Utils;
import com.dalvolin.utils.updateClientSource;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UpdateApplicationDialog extends Dialog{
	public static final String TAG = UpdateApplicationDialog.class.getSimpleName();
	private static final String UrlAddress = "http://update.example";
	private FileDownloader mFileDownloader;
	private Activity mContext;
	/**
	 * Count of verified files across the first pass and every retry, never raised past
	 * paths.size(), so the percentage stays at or below 100.
	 */
	private int loadedCount = 0;
	/**
	 * Written on the download thread and read inside the posted Runnable, because the TextView may
	 * only be changed on the main thread.
	 */
	public String progress = "Update Progress  0%";
	private int screenWidth,screenHeight;
	public TextView text;
	private GameView view;

	/**
	 * Maps each relative file path, which must contain a slash, to its expected MD5; its size is
	 * the total that progress is measured against.
	 */
	private Map<String,String> paths;
	private int retryCount = 0;
	private boolean updateFailed = false;
	/**
	 * Path-to-MD5 entries that failed download or verification in the first pass; reDownLoad
	 * receives this same map and removes entries from it as they recover.
	 */
	private Map<String,String> failPaths;
	/**
	 * Entries that verified during a retry pass; reDownLoad compares its size with the starting
	 * failure count to decide whether another pass is needed.
	 */
	private Map<String,String> addfailPaths;
	private updateClientSource mUpdateClientSource;
	public UpdateApplicationDialog(Activity context ,Map<String,String> path,
        UpdateListener updateListener,MainHandler mainHandler) {
		super(context, R.style.update_Dialog);
		mContext = context;
		paths = path;
		DisplayMetrics dm = new DisplayMetrics();
		// Screen size is read here, before onCreate, because onCreate uses it to size the bar, the
		// text padding and the text size.
		this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		mUpdateListener = updateListener;
		failPaths = new HashMap<String,String>();
		addfailPaths = new HashMap<String, String>();
		mMainHandler = mainHandler;
		mUpdateClientSource = new updateClientSource(mContext);
	}
	private UpdateListener mUpdateListener;

	private MainHandler mMainHandler;
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        final Thread thread = new Thread(new Runnable() {
    		@Override
    		public void run() {
    			//下载
    			downloadResource();
			}
		});
        view = new GameView(mContext, screenWidth, screenHeight,paths.size());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth,200);
		layoutParams.setMargins(0,screenHeight/25, 0, 0);
		view.setLayoutParams(layoutParams);
		setContentView(R.layout.update_dialog);
		text = (TextView)findViewById(R.id.text);
		TextPaint tp = text.getPaint();
		text.setPadding(screenWidth/3, screenHeight/2-100, 0, 0);
		 text.setText(progress);  
		 // Text size scales with screen width, for example 20 on an 800-pixel-wide screen.
		 text.setTextSize(screenWidth/40);
		 text.setTextColor(Color.BLACK);   
		 tp.setFakeBoldText(true);
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linear);
		linearLayout.addView(view);
		// The download reports to view and text, so it starts once both exist.
		thread.start();
	}

	/**
	 * Joins path onto the files directory by plain string concatenation, so path must start with a
	 * separator, as in /res giving filesDir/res. After canonical resolution the result must be the
	 * files directory or lie inside it; anything else, such as /../x, returns null and the caller
	 * skips that entry.
	 */
	private String createDirectory(String path) {
		File baseDir = mContext.getFilesDir();
		File file = new File(baseDir+path);
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
				Log.w(TAG, "directory outside files dir: " + path);
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}
	/**
	 * Runs on the worker thread started in onCreate and returns after onUpdateSuccess, or silently
	 * after the retries give up.
	 */
	public void downloadResource(){
		Log.i( TAG, "path.size="+paths.size() );
		for(final Map.Entry<String, String> oldEntry : paths.entrySet()){
			// A key with no slash ends the whole method, not just this entry, so later entries are
			// not downloaded and the listener is not called.
			if(!oldEntry.getKey().contains("/")){
				return ;
			}
			String downloadUrl=UrlAddress+oldEntry.getKey();
		    String filePath = oldEntry.getKey();
		    // Keeps everything before the last slash, so /res/img/a.png is saved under the
		    // directory /res/img.
		    final String dirPath = filePath.substring( 0, filePath.lastIndexOf("/") );
		    String directory = createDirectory( dirPath );
		    if (directory == null) {
		    	continue;
		    }
			try{
				 //下载文件并获取其保存路径
				mFileDownloader = new FileDownloader(downloadUrl, new File(directory));
				mFileDownloader.download(new DownloadListener(){
					@Override
					public void onSuccess(String filename,int versionCode){
						try {
							String md5 = MD5Utils.fileMD5(filename);
							if(md5.equals(oldEntry.getValue())){
								if(loadedCount<paths.size()){
									loadedCount++;
									view.loadFile(loadedCount);
									// Integer percentage of the total, for example 3 of 8 files
									// gives 37.5, which is shown as 37%.
									progress =  "Update Progress  "+String.valueOf( (int)((loadedCount * 100.0f)/paths.size()) )+ "%";
									mMainHandler.post(new Runnable(){
										@Override
										public void run() {
											text.setText(progress);
										}
									});
								}
							}else{
								// A checksum mismatch records the entry once, so a later retry can
								// fetch it again.
								if(!failPaths.containsKey(oldEntry.getKey())){
									failPaths.put(oldEntry.getKey(), oldEntry.getValue());
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
							failPaths.put(oldEntry.getKey(), oldEntry.getValue());
						}
					}
					@Override
					public void onFailure(String msg){
						if(!failPaths.containsKey(oldEntry.getKey())){
							failPaths.put(oldEntry.getKey(), oldEntry.getValue());
						}
					}

				});
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		// Reads whatever the callbacks recorded by the time the loop ends, and passes that count
		// as the number of files the retries must recover.
		if(failPaths.size()>0){
			reDownLoad(failPaths,failPaths.size());
		}
		// After the failed rounds the prompt shows: the game doesn't open and the local list stays.
		if(updateFailed){
			return;
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		mUpdateListener.onUpdateSuccess();
	}
	/**
	 * errorMd5Paths is the same failPaths map, and size stays fixed at the first failure count
	 * across all recursive calls. retryCount is never reset, so passes stop once it exceeds 9,
	 * which is ten passes.
	 */
	public void reDownLoad(Map<String,String> errorMd5Paths,final int size) {
		for(final Map.Entry<String, String> oldEntry : errorMd5Paths.entrySet()){
			if(!oldEntry.getKey().contains("/")){
				return ;
			}
			String downloadUrl= UrlAddress+oldEntry.getKey();
			String filePath = oldEntry.getKey();
			final String dirPath = filePath.substring( 0, filePath.lastIndexOf("/") );
			String directory = createDirectory( dirPath );
			if (directory == null) {
				continue;
			}
			try{
				 //下载文件并获取其保存路径
				mFileDownloader = new FileDownloader(downloadUrl, new File(directory));
				mFileDownloader.download(new DownloadListener(){
					@Override
					public void onSuccess(String filename,int versionCode){
						try {
							String md5 = MD5Utils.fileMD5(filename);
							if(md5.equals(oldEntry.getValue())){
								if(loadedCount<paths.size()){
									loadedCount++;
									if(!addfailPaths.containsKey(oldEntry.getKey())){
										addfailPaths.put(oldEntry.getKey(), oldEntry.getValue());
									}
									view.loadFile(loadedCount);
									progress =  "正在更新中..."+String.valueOf( (int)((loadedCount * 100.0f)/paths.size()) )+ "%";
									mMainHandler.post(new Runnable(){
										@Override
										public void run() {
											text.setText(progress);
										}
									});
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(String msg){
					}
				});
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		// Example: with 3 failures, if 1 verifies in this pass then 1 < 3, so that key is removed
		// and the remaining 2 are retried. If nothing is still missing, the method returns without
		// another pass.
		retryCount++;
		if(addfailPaths.size()<size){
			if(retryCount>9){
				updateFailed = true;
				// updateFailed stops downloadResource before it reports success.
				mUpdateClientSource.promptLogOut();
			}else{
				if(addfailPaths.size()>0){
					for(final Map.Entry<String, String> oldEntry : addfailPaths.entrySet()){
						if(errorMd5Paths.containsKey(oldEntry.getKey())){
							errorMd5Paths.remove(oldEntry.getKey());
						}
					}
				}
				reDownLoad(errorMd5Paths,size);
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is always consumed, so it never dismisses the dialog. It shows the host activity's
		// exit dialog only when the host is a SplashActivity or MainActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mContext instanceof SplashActivity){
				((SplashActivity) mContext).showExitDialog();
			}else if(mContext instanceof MainActivity){
				((MainActivity) mContext).showExitDialog();
			}
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}

	}

}
