/*
 * Routes a successful update to the activity that started it and closes that activity's update
 * dialog.
 */
package com.dalvolin.download;

import android.app.Activity;

import com.dalvolin.unchartedoceans.MainActivity;
import com.dalvolin.unchartedoceans.SplashActivity;

/**
 * 更新界面的监听器
 * 
 */
public class UpdateListenerImpl implements UpdateListener {

	private Activity activity = null;

	/**
	 * 
	 * @param activity
	 *            更新操作的Activity对象可以是SplashActivity和MainActivity
	 */
	public UpdateListenerImpl(Activity activity) {
		this.activity = activity;
	}

	/*
	 * 更新成功
	 */
	@Override
	public void onUpdateSuccess() {
		if (activity != null) {
			// Only SplashActivity and MainActivity react; any other activity type is ignored.
			if (activity instanceof SplashActivity)
				((SplashActivity) activity).dismissUpdateDialog();
			else if (activity instanceof MainActivity)
				((MainActivity) activity).dismissUpdateDialog();
		}
	}

}
