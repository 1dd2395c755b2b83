/*
 * Shows the splash_logo layout for five seconds, then starts LogoAnimationActivity and finishes.
 * The timer fires on a background thread; if the activity is stopped at that moment, isTaskDone is
 * recorded and onResume makes the switch instead. The back key is swallowed, and onDestroy cancels
 * the timer.
 */
package com.dalvolin.unchartedoceans;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Timer;
import java.util.TimerTask;

public class SplashLogoActivity extends Activity {
	private Timer timer;
	private boolean runInBackground = false;
	private boolean isTaskDone = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timer = new Timer();
		setContentView(R.layout.splash_logo);
		setTimerTask();
	}
	
	private void setTimerTask(){
		TimerTask timerTask = new TimerTask() {
			
			@Override
			public void run() {
				// The flag lets onResume continue the switch if the timer fired while the activity
				// was stopped. Set under the same lock as onStop and onResume, so only one of them
				// switches.
				synchronized (SplashLogoActivity.this) {
					isTaskDone = true;
					enterGame();
				}
				
			}
		};
		// Delay in milliseconds, so 5*1000 is five seconds.
		timer.schedule(timerTask, 5*1000);
	}
	
	/**
	 * Each caller holds the activity lock, so runInBackground cannot change during the check.
	 */
	private void enterGame(){
			if(!runInBackground){
				Intent intent = new Intent();
				intent.setClass(this, LogoAnimationActivity.class);
				startActivity(intent);
				finish();
			} 
	}
	
	@Override
	protected synchronized void onResume() {
		super.onResume();
		runInBackground = false;
		Log.i("TAG","is task done="+isTaskDone);
		if(isTaskDone){
			enterGame();
		}
	}
	
	
	@Override
	protected synchronized void onStop() {
		super.onStop();
		runInBackground = true;
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling keeps the pending task from firing after the activity is destroyed.
		if(timer!=null){
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the logo cannot be skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
