/*
 * Handles messages for the main activity on this handler's looper. An order reply starts a
 * payment, and a screenshot message with a share-success code opens the share chooser. mContext is
 * cast to MainActivity, so the handler must be built with one.
 */
package com.dalvolin.service;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dalvolin.unchartedoceans.MainActivity;

import org.json.JSONObject;

/**
 * 主界面信息处理交给该类去处理<br>
 * 
 * 
 */
public class MainHandler extends Handler {
  /** 用于log */
  public static final String TAG = MainHandler.class.getSimpleName();

  /** 生成订单号 */
  public static final int WHAT_CREATE_ORDER = 100;
  /** 支付完成回调 */
  public static final int WHAT_COMPLETE_PAY = 101;
  /** 分享成功 */
  public static final int WHAT_SHARE_SUCCESS = 102;
  /** 截屏需求 */
  public static final int WHAT_SCREEN = 103;
  /** 分享失败 */
  public static final int WHAT_SHARE_ERROR = 104;     
  
    /** 创建CUP订单 */
    public static final int WHAT_CREATE_CUP_ORDER = 105;


  /** 主界面类 */
  private Activity mContext;

  /**
   * 生成处理类
   * 
   * @param activity
   */
  public MainHandler(Activity activity) {
    this.mContext = activity;
    log(mContext.toString());
  }

  /*
   * handle处理处理器
   */
  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);
    // The progress dialog is hidden for every order message, even one that leads to no payment.
    if (msg.what == WHAT_CREATE_ORDER) {
      ((MainActivity) mContext).hideProgressDialog();
      if (msg.arg1 == 1) {
        // Only arg1 == 1 with arg2 == 30 is parsed; any other pair just closes the dialog.
        if (msg.arg2 == 30) {
          try {
            String info = (String) msg.obj;
            if (! TextUtils.isEmpty(info)) {
              JSONObject jo = new JSONObject(info);

              String payload = "";
              String productId = "";

              // A missing key makes getString throw; the catch below prints the error and no
              // payment starts.
              String status = jo.getString("status");
              if (status != null && "success".equals(status)) {
                productId = jo.getString("thirdProductId");
                payload = jo.getString("orderSn");
                ((MainActivity) mContext).payGWOrder(productId, payload);
              }
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    } else if (msg.what == WHAT_SCREEN) {
      // Other what values, including WHAT_COMPLETE_PAY and WHAT_SHARE_ERROR, are not handled here.
      if (msg.arg1 == WHAT_SHARE_SUCCESS) {
        ((MainActivity) mContext).startShareChoose();
      }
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
