/*
 * Plays a bundled logo video once and then hands off to SplashActivity; on later launches, when
 * the stored "voyage_anim" value equals "done", onCreate skips the video and goes straight to
 * enterGame. Video completion, playback errors and the skip path all end in enterGame, which
 * records the flag, starts SplashActivity and finishes this activity. onPause and onResume save
 * and restore the playback position, and the back key is swallowed so the video cannot be
 * dismissed.
 */
package com.dalvolin.unchartedoceans;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.facebook.AppEventsLogger;
import com.dalvolin.utils.AppUtils;

/**
 * 用于动画登录界面.
 */
public class LogoAnimationActivity extends Activity implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
		View.OnClickListener {

	private VideoView mVideoView;
	/**
	 * -1 means no saved position; onResume seeks only when this is 0 or more, then resets it so a
	 * later resume without a pause does not seek again.
	 */
	private int mPositionWhenPaused = -1;
	private Uri mUri;
	private MediaController mMediaController;
	/**
	 * Set by enterGame so a completion callback arriving after the switch does not start
	 * SplashActivity a second time.
	 */
	private boolean intoSplash = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voyage_animation);
		if (!TextUtils.isEmpty(getString("voyage_anim"))
				&& "done".equals(getString("voyage_anim"))) {
			enterGame();
		} else {
			startAnimation();
		}
	}

	public void startAnimation() {
		try {
			mVideoView = (VideoView) findViewById(R.id.videoview);
			String uriPath = "android.resource://" + getPackageName() + "/"
					+ R.raw.logo_animation;
			mUri = Uri.parse(uriPath);
			mMediaController = new MediaController(this);
			// Hidden controller, so no playback controls are shown over the video.
			mMediaController.setVisibility(View.GONE);
			mVideoView.setMediaController(mMediaController);
			mVideoView.setVideoURI(mUri);
			mVideoView.setOnCompletionListener(this);
			mVideoView.setOnErrorListener(this);
			mVideoView.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		/*
		 * 视频播放暂停保存相关信息
		 */
		if (mVideoView != null) {
			mPositionWhenPaused = mVideoView.getCurrentPosition();
			mVideoView.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		try {
			AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// mVideoView stays null when onCreate took the skip path, so there is nothing to resume.
		if (mVideoView != null && mPositionWhenPaused >= 0) {
			mVideoView.seekTo(mPositionWhenPaused);
			mPositionWhenPaused = -1;
			mVideoView.start();
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (!this.intoSplash) {
			enterGame();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		enterGame();
		// Returning true tells the player the error is handled, so it does not also call
		// onCompletion.
		return true;
	}

	public void enterGame() {
		// Written only while unset, so an existing value is left as it is.
		if (TextUtils.isEmpty(getString("voyage_anim"))) {
			putString("voyage_anim", "done");
		}
		intoSplash = true;
		Intent intent = new Intent();
		intent.setClass(this, SplashActivity.class);
		startActivity(intent);
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consuming back keeps the user on the video until it ends or fails.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private String getString(String key) {
		return AppUtils.getString(this, key);
	}

	private void putString(String key, String value) {
		AppUtils.putString(this, key, value);
	}

}
