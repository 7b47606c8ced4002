/*
 * Hosts the game: loads the native Game library when the class loads, starts platform, chat,
 * crash-reporting and AppsFlyer SDKs in onCreate, and exposes public methods for attribution
 * events and Google Play Games achievements and leaderboards. The achievement and score methods
 * hop to the UI thread through KartHelper, call GoogleSdk with the activity from PlatformSdk, and
 * send the result to Lua by consuming a one-shot callback handle kept in a static field of
 * PlatformSdk. The two achievement calls share one handle field; leaderboard scores use another.
 */
package com.beldelin.th.siamgame.ggplay.rcc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.obsalia.lib.FabricCrashlytics;
import com.obsalia.lib.KartActivity;
import com.obsalia.lib.KartHelper;
import com.obsalia.lib.LuaJavaBridge;
import com.obsalia.lib.PlatformSdk;
import com.beldelin.kchat.KChat;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.google.GoogleSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Game entry activity. It starts the platform SDKs and forwards each lifecycle callback to
 * BeldelinProxy after the superclass has handled it.
 */
public class GameActivity extends KartActivity {
    static {
        // The static initializer runs once when the class loads, before onCreate, so the native
        // library is in place before any instance exists.
        System.loadLibrary("Game");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PlatformSdk gets this activity first; the achievement and score methods later ask
        // PlatformSdk.getActivity() for the activity they pass to GoogleSdk.
        PlatformSdk.init(this);

        // KChat gets the application context, not the activity.
        KChat.init(this.getApplicationContext(), "UDID");

        // The version reported with crashes comes from getCustomVersion, inherited from
        // KartActivity.
        FabricCrashlytics.init(this, getCustomVersion());
        // appsflyer
        AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
    }

    @Override
    protected void onResume() {
        super.onResume();
        BeldelinProxy.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BeldelinProxy.getInstance().onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BeldelinProxy.getInstance().onStop(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        BeldelinProxy.getInstance().onRestart(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BeldelinProxy.getInstance().onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BeldelinProxy.getInstance().onNewIntent(this, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 转发给平台SDK处理
        BeldelinProxy.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
    /**
     * appsfly等级上报
     *
     * @param levelId 角色等级
     */
    public void adStatLevel(int levelId) {
        // The level is folded into the event name with no values, so levelId 12 is sent as a
        // distinct event named "level12".
        Log.i("adStatLevel", "level" + levelId);
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(),"level" + levelId, null);
    }
    /**
     * appsfly花费上报
     *
     * @param itemName        购买物品的名称
     * @param itemNum         购买物品的数量
     * @param itemPriceCurrency 货币代码
     * @param itemPrice       支付的价格
     */
    public void adStatPurchase(String itemName, int itemNum, String itemPriceCurrency, float itemPrice) {
        // Only currency and price go into the event; price 0.99 in "USD" gives af_currency "USD"
        // and both af_price and af_revenue 0.99.
        Map<String, Object> eventPurchaseValue = new HashMap<>();
        eventPurchaseValue.put("af_currency", itemPriceCurrency);
        eventPurchaseValue.put("af_price", itemPrice);
        eventPurchaseValue.put("af_revenue", itemPrice);
        Log.i("adStatPurchase", "purchase" + itemPriceCurrency + "/" + itemPrice);
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "payment", eventPurchaseValue);
    }
    /**
     * appsfly注册上报
     *
     */
    public void adStatRegistration() {
        // Sent as a plain "character" event with no values.
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(),"character", null);
    }
    /**
     * appsfly首充上报
     *
     */
    public void adStatFP() {
        // Sent as a plain "FP" event with no values.
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "FP", null);
    }
    /**
     * appsfly点击上报
     *
     */
    public void adStatClick() {
        // Sent as a plain "Click" event with no values.
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "Click", null);
    }
    /**
     * 标记成就完成状态
     *
     * @param achieveId 成就id
     */
    public void unlockAchievements(final String achieveId) {
        // The work is posted to the UI thread, so this method returns before GoogleSdk is called.
        KartHelper.runOnUiThread(new Runnable() {
            public void run() {
                Log.i("unlockAchievements", achieveId);
                GoogleSdk.unlockAchievements(PlatformSdk.getActivity(), achieveId,
                        new GoogleSdk.Callback() {
                            @Override
                            public void onComplete(int retCode, String retMsg) {
                                Log.i("unlockAchievements complete",
                                        retCode + "|" + retMsg);
                                // The handle is read and zeroed before Lua runs, so each
                                // registered Lua function fires at most once; a second call
                                // finishing later finds 0.
                                int curCallback = PlatformSdk.achievementCallBack;
                                PlatformSdk.achievementCallBack = 0;
                                String rets[] = {String.valueOf(retCode), retMsg};
                                // A handle of 0 or less means no Lua function is waiting, and the
                                // result is dropped.
                                if (curCallback > 0) {
                                    LuaJavaBridge.callLuaFunc(curCallback, rets, true);
                                }
                            }
                        });
            }
        });
    }

    /**
     * 标记成就当前进度
     *
     * @param achieveId 成就id
     * @param stepCount 当前进度
     */
    public void incrementAchievements(final String achieveId, final int stepCount) {
        KartHelper.runOnUiThread(new Runnable() {
            public void run() {
                Log.i("incrementAchievements", achieveId + "|" + stepCount);
                GoogleSdk.incrementAchievements(PlatformSdk.getActivity(),
                        achieveId, stepCount,
                        new GoogleSdk.Callback() {
                            @Override
                            public void onComplete(int retCode, String retMsg) {
                                Log.i("incrementAchievements complete",
                                        retCode + "|" + retMsg);
                                // Same field as unlockAchievements, so whichever of the two calls
                                // finishes first consumes the handle.
                                int curCallback = PlatformSdk.achievementCallBack;
                                PlatformSdk.achievementCallBack = 0;
                                String rets[] = {String.valueOf(retCode), retMsg};
                                if (curCallback > 0) {
                                    LuaJavaBridge.callLuaFunc(curCallback, rets, true);
                                }
                            }
                        });
            }
        });
    }

    /**
     * 显示成就列表
     */
    public void showAchievements() {
        KartHelper.runOnUiThread(new Runnable() {
            public void run() {
                // No result is reported back to Lua for this call.
                GoogleSdk.showAchievements(PlatformSdk.getActivity());
            }
        });
    }

    /**
     * 上报排行信息
     *
     * @param leaderId 排行id
     * @param value    排行值
     */
    public void submitScore(final String leaderId, final int value) {
        KartHelper.runOnUiThread(new Runnable() {
            public void run() {
                Log.i("submitScore", leaderId + "|" + value);
                GoogleSdk.submitScore(PlatformSdk.getActivity(),
                        leaderId, value,
                        new GoogleSdk.Callback() {
                            @Override
                            public void onComplete(int retCode, String retMsg) {
                                Log.i("submitScore complete",
                                        retCode + "|" + retMsg);
                                // Scores use leaderboardCallBack, separate from the achievement
                                // handle, with the same read-and-zero rule.
                                int curCallback = PlatformSdk.leaderboardCallBack;
                                PlatformSdk.leaderboardCallBack = 0;
                                String rets[] = {String.valueOf(retCode), retMsg};
                                if (curCallback > 0) {
                                    LuaJavaBridge.callLuaFunc(curCallback, rets, true);
                                }
                            }
                        });
            }
        });
    }

    /**
     * 显示排行榜
     *
     * @param leaderId 排行id
     */
    public void showLeaderboards(final String leaderId) {
        // Runs on the calling thread and passes this activity, not PlatformSdk.getActivity().
        GoogleSdk.showLeaderboards(this, leaderId);
    }

    /**
     * 连接谷歌游戏服务
     */
    public void connectGoogle() {
        // The result is only logged; no Lua callback is invoked.
        GoogleSdk.connectGoogle(getApplicationContext(), true,
                new GoogleSdk.Callback() {
                    @Override
                    public void onComplete(int retCode, String retMsg) {
                        Log.i("connectGoogle complete", retCode + "|" + retMsg);
                    }
                });
    }
}
