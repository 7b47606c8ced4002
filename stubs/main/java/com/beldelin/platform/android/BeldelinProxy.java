/*
 * A singleton whose init must run first. Before init, getMetaData gives an empty Bundle, so
 * BeldelinConf settings are null and signIn's productId reads as 0. Beldelin reads back the server
 * id and the logout listener set here.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the publisher platform SDK's entry object (see Beldelin): one instance that keeps
 * the activity it was started with and reads the app's settings from the manifest meta-data.
 */
public class BeldelinProxy {
    private static final String TAG = "BeldelinProxy";
    private static final BeldelinProxy sInstance = new BeldelinProxy();

    private Activity mActivity = null;
    private Beldelin.LogoutListener mLogoutListener = null;
    private Beldelin.PurchaseListener mPurchaseSuccessListener = null;
    private String mServerId = null;
    private Bundle mLastRoleInfo = null;
    private final Bundle mGameInfo = new Bundle();

    public static BeldelinProxy getInstance() {
        return sInstance;
    }

    public void init(Activity activity, Beldelin.initCallback callback) {
        mActivity = activity;
        Log.i(TAG, "init " + activity.getPackageName());
        callback.onComplete(0, null);
    }

    /** The app's meta-data, or an empty Bundle before init. */
    public Bundle getMetaData() {
        Bundle metaData = null;
        if (mActivity != null) {
            try {
                metaData = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "getMetaData: " + e);
            }
        }
        return metaData == null ? new Bundle() : metaData;
    }

    public void setGameInfo(String key, int value) {
        mGameInfo.putInt(key, value);
        Log.i(TAG, "setGameInfo " + key + "=" + value);
    }

    public void doLogin(Activity activity, Beldelin.LoginListener listener) {
        Beldelin.signIn(activity, listener);
    }

    public void reLogin(Activity activity, Beldelin.LoginListener listener) {
        Beldelin.signIn(activity, listener);
    }

    public void setLogoutListener(Beldelin.LogoutListener listener) {
        mLogoutListener = listener;
    }

    Beldelin.LogoutListener getLogoutListener() {
        return mLogoutListener;
    }

    public void setBeldelinServerId(String serverId) {
        mServerId = serverId;
    }

    String getBeldelinServerId() {
        return mServerId;
    }

    public void setPurchaseSuccessListener(Beldelin.PurchaseListener listener) {
        mPurchaseSuccessListener = listener;
    }

    /**
     * Unpaid: completes with a non-zero code. Paid (a test's own call): completes with 0 and tells
     * the purchase-success listener the amount and the coins, price times rate.
     */
    public void purchase(Activity activity, String itemName, int price, int rate, String orderId, Beldelin.PurchaseDialogListener listener) {
        Log.i(TAG, "purchase " + itemName + " " + price + "x" + rate + " order " + orderId);
        if (!Beldelin.billingPays()) {
            listener.onComplete(1, "purchase not paid");
            return;
        }
        listener.onComplete(0, "purchase success");
        if (mPurchaseSuccessListener != null) {
            // For price 120 and rate 10, the answer carries pay_amount 120 and pay_coins 1200.
            mPurchaseSuccessListener.onComplete(0, "{\"data\":{\"pay_amount\":\"" + price + "\",\"pay_coins\":\"" + (price * rate) + "\"}}");
        }
    }

    public void submitRoleInfo(Activity activity, Bundle roleInfo) {
        mLastRoleInfo = roleInfo;
        Log.i(TAG, "submitRoleInfo " + roleInfo);
    }

    /** The Bundle of the last submitRoleInfo, for checks. */
    public Bundle getLastRoleInfo() {
        return mLastRoleInfo;
    }

    /** No SDK exit dialog. */
    public void exit(Activity activity, Beldelin.ExitCallback callback) {
        callback.onNodialog();
    }

    public void showWeb(Activity activity, String url, Beldelin.DialogListener listener) {
        Beldelin.openUrl(activity, url);
    }

    public void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }

    public void onRestart(Activity activity) {
        Log.i(TAG, "onRestart");
    }

    public void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
    }

    public void onNewIntent(Activity activity, Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
