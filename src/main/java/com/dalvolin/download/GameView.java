/*
 * Draws a horizontal loading bar from six asset bitmaps and moves it forward as files are loaded.
 * The constructor loads the bitmaps, sets the bar width to the screen width less 74 and divides
 * that width into one step per file. Each loadFile call adds a step to loading, which is a pixel
 * offset, then posts a redraw. onDraw builds each frame from three background slices, a stretched
 * fill, tick marks, a boat and two end caps, and places the fill, ticks and boat by loading.
 */
package com.dalvolin.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class GameView extends View {
  public static final String TAG = GameView.class.getSimpleName();
  public static boolean updateSuccess = false;
  private Bitmap bgBitmap;
  private Bitmap leftBitmap;
  private Bitmap rightBitmap;
  private Bitmap progressBitmap;
  private Bitmap boatBitmap;
  Bitmap lineBitmap;

  /**
   * Reused by every onDraw call for the source and destination slices, so drawing allocates no new
   * rectangles.
   */
  private Rect src = new Rect();
  private Rect dst = new Rect();
  private int screenWidth; //屏幕宽度
  /**
   * Pixel offset, not a percentage: the fill ends at x = 49 + loading and the boat is drawn at x =
   * 29 + loading.
   */
  int loading = 15; //加载进度

  private Activity mContext;
  private int size;
  private int singleFrame; // 每个文件对应的进度宽度
  private int all; // 进度条总宽度

  private int margin = 12; //和屏幕边距
  private int top = 10; //边条上边距

  private Paint paint;

  public GameView(Context context) {
    super(context);
  }

  /**
   * 自定义View
   * 
   * @param context 启动画面的Activity
   * @param width 当前屏幕的宽度
   * @param height 当前屏幕的高度
   * @param size 一共包含文件数
   */
  public GameView(Activity context, int width, int height, int size) {
    super(context);

    mContext = context;
    loadResource();
    paint = new Paint();
    screenWidth = width;
    all = screenWidth - 74;
    this.size = size;
    // With zero files singleFrame stays 0, so loadFile adds nothing. Example: a width of 720 gives
    // all = 646, and 10 files give singleFrame = 64.
    if (this.size != 0) {
      singleFrame = all / this.size;
    }
    Log.i("singleFrame", "singleFrame=" + singleFrame);
  }

  @SuppressLint("DrawAllocation")
  @Override
  protected void onDraw(Canvas canvas) {

    Log.i("onDraw", "onDraw...");
    super.onDraw(canvas);
    // 设置背景色
    canvas.drawColor(Color.TRANSPARENT);

    // 左
    src.set(0, 0, 25, 28);
    dst.set(margin, top, 25, 38);
    canvas.drawBitmap(bgBitmap, src, dst, paint);

    // 中
    src.set(25, 0, 26, 28);
    // A one-pixel column of the background is stretched between the caps, so the bar fills any
    // screen width.
    dst.set(25, top, screenWidth - 37, 38);
    canvas.drawBitmap(bgBitmap, src, dst, paint);

    // 右
    src.set(95, 0, 120, 28);
    dst.set(screenWidth - 37, top, screenWidth - margin, 38);
    canvas.drawBitmap(bgBitmap, src, dst, paint);

    // 进度条
    src.set(10, 0, 11, 28);
    dst.set(margin + 4, top, 49 + loading, 38);
    canvas.drawBitmap(progressBitmap, src, dst, paint);

    // There is one tick per full 18 pixels of progress: loading 79 gives 4 ticks at x 29, 47, 65
    // and 83.
    if (loading >= 18) {
      int t = loading / 18;
      for (int i = 0; i < t; i++) {
        canvas
            .drawBitmap(lineBitmap, 29 + i * 18, top, null);
      }
    }
    // 船
    canvas.drawBitmap(boatBitmap, 29 + loading, 0, paint);
    // 两端设置
    canvas.drawBitmap(leftBitmap, margin, top, paint);
    canvas.drawBitmap(rightBitmap, screenWidth - 29, top, paint);
  }

  /**
   * 加载资源
   */
  private void loadResource() {
    bgBitmap = getImageFromAssetsFile(mContext, "loading_bg.png");
    leftBitmap = getImageFromAssetsFile(mContext, "left_loading.png");
    rightBitmap = getImageFromAssetsFile(mContext, "right_loading.png");
    progressBitmap = getImageFromAssetsFile(mContext, "progress.png");
    boatBitmap = getImageFromAssetsFile(mContext, "boat.png");
    lineBitmap = getImageFromAssetsFile(mContext, "pro_over_line.png");
  }

  /**
   * 从Asset读取图片
   */
  public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
    // Returns null if the asset cannot be opened or decoded; an IOException is only printed.
    Bitmap image = null;
    AssetManager am = context.getResources().getAssets();
    try {
      InputStream is = am.open(fileName);
      image = BitmapFactory.decodeStream(is);
      is.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return image;

  }

  /* 加载文件,推进进度 */
  public void loadFile(int i) {
    if (i <= size) {
      loading += singleFrame;

      if (loading > all) {
        loading = all;
      }
      // The last file jumps straight to screenWidth - 120, whatever the sum of the steps; with a
      // width of 720 that is 600.
      if (size - 1 == i) {
        loading = screenWidth - 120;
      }
      Log.i(TAG, "loading=" + String.valueOf(loading));
      // postInvalidate lets progress be reported from a thread other than the UI thread.
      postInvalidate();
    }
  }
}
