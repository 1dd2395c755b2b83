/*
 * Wraps an in-app billing helper for ten fixed item IDs. The constructor creates the helper and
 * starts its setup. Only when setup succeeds is available set and the owned items queried, and the
 * first owned item found is consumed. purchaseItem starts a purchase flow under
 * IN_APP_BILL_REQUESTCODE, and the activity's result must be passed to onInAppBillingComplete for
 * the helper to handle. Successful purchases that reach mPurchaseFinishedListener are consumed.
 * disconnect disposes the helper and nulls mHelper, after which every helper call here is skipped
 * by its null check.
 */
package com.dalvolin.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvolin.inappbilling.IabHelper;
import com.dalvolin.inappbilling.IabResult;
import com.dalvolin.inappbilling.Inventory;
import com.dalvolin.inappbilling.Purchase;

import java.util.ArrayList;
import java.util.List;

public class GoogleBillingService {

  public static final String PUBLIC_LICENSE_KEY =
      "YOUR_GOOGLE_PLAY_LICENSE_KEY";

  /**
   * Passed to launchPurchaseFlow; the same code comes back through onInAppBillingComplete.
   */
  public static final int IN_APP_BILL_REQUESTCODE = 201356;
  public static final String KEY_DATASIGNATURE = "dataSignature";
  public static final String KEY_PURCHASEDATA = "purchaseData";

  // 不可遗漏的TAG，用于打印日志
  public static final String TAG = "GooglePlayBillingService";

  // 商品ID

  // 第一项道具
  private static final String ITEM_1 = "uo.gw.gold01";
  // 第二项道具
  private static final String ITEM_2 = "uo.gw.gold02";
  // 第三项道具
  private static final String ITEM_3 = "uo.gw.gold03";
  // 第四项道具
  private static final String ITEM_4 = "uo.gw.gold04";
  // 第五项道具
  private static final String ITEM_5 = "uo.gw.gold05";
  // 第六项道具
  private static final String ITEM_6 = "uo.gw.gold06";
  // 第七项道具
  private static final String ITEM_7 = "uo.gw.gold007";

  // 第八项vip1道具
  private static final String ITEM_8 = "uo.gw.vip1";
  // 第九项vip2道具
  private static final String ITEM_9 = "uo.gw.vip2";
  // 第十项vip3道具
  private static final String ITEM_10 = "uo.gw.vip3";

  private Context mContext = null;
  private IabHelper mHelper = null;
  /**
   * Becomes true only in the setup callback on success, or through setAvailable.
   */
  private boolean available = false;
  private final class OnIabSetupFinishedListenerImpl implements
      IabHelper.OnIabSetupFinishedListener {
    @Override
    public void onIabSetupFinished(IabResult result) {
      if (! result.isSuccess()) { // Oh noes, there was a problem.
        // On failure the helper is disposed and available stays false, so no inventory query runs.
        mHelper.dispose();
      } else { // Hooray, IAB is fully set up!
        available = true;
        // The query is started from here, so it runs only after setup has succeeded.
        searchPurchasedItems();
      }
    }
  }

  public GoogleBillingService(Activity context) {
    this.mContext = context;

    mHelper = new IabHelper(mContext, PUBLIC_LICENSE_KEY);
    // Setup reports back through this listener, so available stays false until onIabSetupFinished
    // sees a success.
    mHelper.startSetup(new OnIabSetupFinishedListenerImpl());
  }

  // 查询当前用户的商品信息集合回调
  IabHelper.QueryInventoryFinishedListener mQueryFinishedListener =
      new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
            Inventory inventory) {
          Log.i("result", "QueryInventoryFinishedListener()1...");
          // A failed query is only logged; a null result falls through to the inventory check.
          if (result != null && result.isFailure()) {
            Log.i(TAG, "onQueryInventoryFinished Failure1");
          } else if (inventory == null) {
            Log.i("result", "QueryInventoryFinishedListener()1...null");
          } else {
            // Only the first owned item in this order is consumed per query. If ITEM_2 and ITEM_5
            // are both owned, ITEM_2 is consumed and ITEM_5 waits for the next
            // searchPurchasedItems call.
            if (inventory.getPurchase(ITEM_1) != null) {
              consumePurchase(inventory.getPurchase(ITEM_1));
            } else if (inventory.getPurchase(ITEM_2) != null) {
              consumePurchase(inventory.getPurchase(ITEM_2));
            } else if (inventory.getPurchase(ITEM_3) != null) {
              consumePurchase(inventory.getPurchase(ITEM_3));
            } else if (inventory.getPurchase(ITEM_4) != null) {
              consumePurchase(inventory.getPurchase(ITEM_4));
            } else if (inventory.getPurchase(ITEM_5) != null) {
              consumePurchase(inventory.getPurchase(ITEM_5));
            } else if (inventory.getPurchase(ITEM_6) != null) {
              consumePurchase(inventory.getPurchase(ITEM_6));
            } else if (inventory.getPurchase(ITEM_7) != null) {
              consumePurchase(inventory.getPurchase(ITEM_7));
            } else if (inventory.getPurchase(ITEM_8) != null) {
              consumePurchase(inventory.getPurchase(ITEM_8));
            } else if (inventory.getPurchase(ITEM_9) != null) {
              consumePurchase(inventory.getPurchase(ITEM_9));
            } else if (inventory.getPurchase(ITEM_10) != null) {
              consumePurchase(inventory.getPurchase(ITEM_10));
            }
          }
        }
      };

  // 接受购买结果回调
  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
      new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
          // A failed purchase is ignored; a successful one is consumed at once through
          // mConsumeFinishedListener.
          if (result != null && result.isFailure()) {
            // 购买失败，不做处理
          } else if (result.isSuccess()) {
            if (mHelper != null) {
              mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
          }
        }
      };

  // 消耗品完毕后接受回调函数，以供及时处理Google服务器上的订单信息
  IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
      new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
          // A successful consume is only logged, a failed one is ignored, and nothing else happens
          // here.
          if (result != null && result.isSuccess()) {
            Log.i(TAG, "OnConsumeFinishedListener onConsumeFinished");
          }
        }
      };

  /** 查询已经购买但是未处理的项目 */
  public void searchPurchasedItems() {
    Log.i("result", "searchPurchasedItems()...");
    // Lists all ten item IDs for the inventory query, in the same order the query callback checks
    // them.
    List<String> moreSkus = new ArrayList<String>();
    moreSkus.add(ITEM_1);
    moreSkus.add(ITEM_2);
    moreSkus.add(ITEM_3);
    moreSkus.add(ITEM_4);
    moreSkus.add(ITEM_5);
    moreSkus.add(ITEM_6);
    moreSkus.add(ITEM_7);

    moreSkus.add(ITEM_8);
    moreSkus.add(ITEM_9);
    moreSkus.add(ITEM_10);
    if (mHelper != null) {
      mHelper.queryInventoryAsync(true, moreSkus, mQueryFinishedListener);
    }
  }

  /**
   * 玩家购买物品
   * 
   * @param mainActivity
   *          发起购买的Activity
   * @param productID
   *          所购买的物品ID
   * @param orderID
   *          订单号
   */
  public void purchaseItem(Activity mainActivity, String productID,
      String orderID) {
    if (mHelper != null) {
      // orderID is handed to the helper together with the item and the request code; without a
      // helper nothing happens.
      mHelper.launchPurchaseFlow(mainActivity, productID,
          IN_APP_BILL_REQUESTCODE, mPurchaseFinishedListener, orderID);
    }
  }

  /**
   * 启动页面响应接收事件
   * 
   * @param requestCode
   * @param resultCode
   * @param intent
   */
  public void onInAppBillingComplete(int requestCode, int resultCode,
      Intent intent) {
    // Forwards the activity result so the helper can finish the flow started by purchaseItem; the
    // activity has to call this from its own result handler.
    if (mHelper != null)
      mHelper.handleActivityResult(requestCode, resultCode, intent);
  }

  /**
   * 谷歌消费品 Consume 非消耗品 NonConsume后调用，以供及时处理Google服务器上的订单信息
   * 
   * @param purchase
   */
  public void consumePurchase(Purchase purchase) {
    if (mHelper != null) {
      mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }
  }

  /**
   * 释放IAB服务
   */
  public void disconnect() {
    if (mHelper != null) {
      mHelper.dispose();
      // Nulling mHelper turns every later purchase, query and consume call into a no-op.
      mHelper = null;
    }
  }

  public boolean isAvailable() {
    return available;
  }

  public void setAvailable(boolean available) {
    this.available = available;
  }

}
