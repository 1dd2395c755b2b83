/*
 * Plays sound files from the sound folder under the app's files directory on two players, one for
 * background music and one for effects. The music player remembers the current file name, so a
 * request for the track already playing is skipped. pause stores the position that resume seeks
 * back to. release frees both players and nulls them.
 */
package com.dalvolin.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

/**
 * 用于播放音乐
 * 
 * 播放BGM用的是mMediaPlayer,播放Se用的是mSeMediaPlayer
 * 
 * 同时BGM和Se最多都只有一首，注意使用该函数处理时，可能存在覆盖原来的音乐的可能
 * 
 * 
 */
public class MusicService {

  public static final String TAG = MusicService.class.getSimpleName();

  /** 上下文关联的服务 */
  private Context mContext;

  /** 用于播放BGM */
  private MediaPlayer mMediaPlayer;
  
  /** 用于播放Se */
  private MediaPlayer  mSeMediaPlayer; 

  /** 中断時候记数用 */
  private int position = 0;
  
  /** 用于播放BGM的时候比较用 */
  private String playFile;
  
  /**
   * 音频控制服务
   * 
   * @param context
   *            发起音频播放的上下文
   */
  public MusicService(Context context) {
    this.mContext = context;
    mMediaPlayer = new MediaPlayer();
    mSeMediaPlayer = new MediaPlayer();
    playFile = null;
  }

  /**
   * 停止播放音频
   */
  public void stop() {
    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
      mMediaPlayer.stop();
      position = 0;
    }
  }

  /**
   * 暂停播放文件
   */
  public void pause() {
    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
      // The position is read before pausing so resume can seek back to it.
      position = mMediaPlayer.getCurrentPosition();
      mMediaPlayer.pause();
    }
  }

  /**
   * 用于恢复播放音频
   */
  public void resume() {
    // Resume only follows a pause: stop and stopMusic reset position to 0, so a stopped track is
    // not resumed.
    if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && position > 0) {
      mMediaPlayer.seekTo(position);
      mMediaPlayer.start();
    }
  }

  /**
   * 释放资源
   */
  public void release() {
    if (mSeMediaPlayer != null) {
      mSeMediaPlayer.release();
      mSeMediaPlayer = null;
    }
    if (mMediaPlayer != null) {
      mMediaPlayer.release();
      mMediaPlayer = null;
    }

  }

  /**
   * 关闭音乐
   */
  public void stopMusic() {
    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
      mMediaPlayer.stop();
      position = 0;
    }
  }

  /**
   * 播放本地的音频文件（BGM）<br>
   * 
   * 如果正在播放的和这次要播放的相同，则不作处理<br>
   * 
   * @param fileName
   *          在files/sound下的文件名
   */
  public void playFromFilesDir(String fileName, int loopType) {
    try {
      // On the first call the player is newly created, so no reset is needed before its source is
      // set.
      if (playFile == null) {
        playFile = fileName;
      } else {
        // If the same file is already playing, the call returns; a different file is reset. A
        // paused or stopped player is reset below even for the same file, so the track restarts
        // from the beginning.
        if (mMediaPlayer.isPlaying()) {
          if (playFile.equals(fileName)==false) {
            mMediaPlayer.reset();
          }else{
            return;
          }
        }

        mMediaPlayer.reset();
        playFile = fileName;
      }

      mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      // For fileName bgm.ogg this opens the file bgm.ogg inside the sound folder of getFilesDir().
      File file = new File(mContext.getFilesDir() + "/sound/" + fileName);
      FileInputStream fis = new FileInputStream(file);
      try {
        mMediaPlayer.setDataSource(fis.getFD());
        mMediaPlayer.prepare();
      } finally {
        // The stream is closed only after prepare, once the player has taken the descriptor as its
        // data source, or when either fails.
        fis.close();
      }
      // Only loopType 1 loops; any other value plays the track once.
      if (loopType == 1) {
        mMediaPlayer.setLooping(true);
      }
      mMediaPlayer.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 播放se
   * 
   * @param fileName
   */
  public void playFromFilesDirSound(String fileName) {
    try {
        // Resetting first means a new effect replaces any effect still playing, so at most one
        // effect plays at a time.
        mSeMediaPlayer.reset();
        mSeMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        File file = new File(mContext.getFilesDir() + "/sound/" + fileName);
        FileInputStream fis = new FileInputStream(file);
        try {
          mSeMediaPlayer.setDataSource(fis.getFD());
          mSeMediaPlayer.prepare();
        } finally {
          fis.close();
        }
        mSeMediaPlayer.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * log function
   * 
   * @param info
   */
  public void log(String info) {
    Log.i(TAG, info);
  }
}
