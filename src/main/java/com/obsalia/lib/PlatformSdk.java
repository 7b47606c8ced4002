/*
 * Connects a Lua game layer to the Beldelin platform SDK through static methods, handling login,
 * purchase, server list, exit, notice and account-inheritance flows. Each request stores the Lua
 * callback id it was given in a static field and hands a listener to the SDK. When the listener
 * fires, it copies the id to a local, resets the field to 0 and passes a String array to
 * LuaJavaBridge.callLuaFunc only when the id is positive. init must run first, because almost
 * every method uses the stored Activity and reads channel settings from BeldelinProxy's metadata
 * bundle. Optional hooks such as ad statistics, achievements and leaderboards are looked up on the
 * Activity by reflection, so a missing hook is skipped rather than failing.
 */
package com.obsalia.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinDataEntity;
import com.beldelin.platform.android.BeldelinEntity;
import com.beldelin.platform.android.BeldelinNoticeUtil;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinServerListEntity;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlatformSdk {

    /**
     * Set only by init. Every SDK call, toast and reflective hook lookup goes through it, so
     * calling anything else before init dereferences null.
     */
    private static Activity sActivity = null;
    /**
     * Lua callback id shared by login, relogin, setInheritPwd and autoPlay, because all four use
     * loginListenerCallBack. 0 means no Lua function is waiting. loginListenerCallBack resets it
     * to 0 after each result.
     */
    private static int loginCallBack = 0;

    private static int getServerListCallBack = 0;

    private static int purchaseCallBack = 0;

    private static int exitCallBack = 0;

    /**
     * Public and set by unlockAchievements and incrementAchievements. Nothing in this class reads
     * it or clears it.
     */
    public static int achievementCallBack = 0;

    /**
     * Public and set by submitScore. As with achievementCallBack, this class never delivers to it.
     */
    public static int leaderboardCallBack = 0;

    private static int userCodeCallBack = 0;
    private static int getInheritPwdCallBack = 0;

    /**
     * Holds the last id passed to facebookCenterShow, including null or an empty string, because
     * it is stored before the emptiness check.
     */
    public static String roleId = "";

    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * Holds a login result that arrived while no callback was registered (loginCallBack was 0).
     * setLoginCallBack delivers it and clears it, so a result is delivered at most once.
     */
    private static String[] loginRets = null;

    private static int getNoticeCallback = 0;

    /**
     * The KartHelper setters below run right after init is requested, without waiting for
     * onComplete. They read metadata and the open UDID directly, so they do not depend on the init
     * result.
     */
    public static void init(Activity activity) {
        sActivity = activity;
        BeldelinProxy.getInstance().init(sActivity, new Beldelin.initCallback() {
            @Override
            public void onComplete(int arg0, Object arg1) {
                // getMetaData() is read inside onComplete. A missing Beldelin.location or
                // Beldelin.productId only changes this log line.
                String result = "arg0:" + arg0 + " location:" + BeldelinProxy.getInstance().getMetaData().getString("Beldelin.location") + " productId:" + BeldelinProxy.getInstance().getMetaData().getInt("Beldelin.productId");
                Log.i("platform sdk init", result);
                try {
                    // connectGoogle is an optional Activity hook. If the Activity does not declare
                    // it as a public method, getMethod throws NoSuchMethodException, which is only
                    // printed, and init still counts as complete.
                    Method method = sActivity.getClass().getMethod("connectGoogle");
                    if (method != null) {
                        method.invoke(sActivity);
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        KartHelper.setPublisher(getChannel());
        KartHelper.setOpenUDID(getOpenUDID());
        KartHelper.setDebugMode(isDebugMode());
        KartHelper.setLocation(getLocation());
        KartHelper.setIntranet(isIntranet());
        KartHelper.setTestPackage(isTestPackage());

        setPurchaseSuccessListener();
    }

    public static void setLologinType(int loginType) {
        // Only the "ysdk" channel receives the login type. Any other channel, or a missing channel
        // key (null), makes this a no-op.
        String channel = BeldelinProxy.getInstance().getMetaData().getString("Beldelin.channel");
        if (channel != null) {
            if (channel.equals("ysdk")) {
                BeldelinProxy.getInstance().setGameInfo("ysdk_login", loginType);
            }
        }
    }

    public static void setLoginCallBack(final int callback) {
        // Runs on the UI thread, the same thread the login request is started from. The pending
        // result is taken and loginRets is cleared before the Lua call, so a re-entrant
        // setLoginCallBack cannot deliver it twice.
        KartHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginCallBack = callback;
                if (loginRets != null) {
                    final String[] rets = loginRets;
                    loginRets = null;
                    LuaJavaBridge.callLuaFunc(callback, rets, true);
                    loginCallBack = 0;
                }
            }
        });
    }

    // 登录
    public static void login(int loginType, int callback) {
        // The id is stored on the calling thread, before the UI-thread work is queued, so a result
        // arriving later finds it in place.
        loginCallBack = callback;
        setLologinType(loginType);
        KartHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The logout listener is registered lazily, once, before the first login, so
                // session-end events from the SDK reach Lua's global logout function.
                logoutListener();
                Beldelin.setCompany(getCompany());
                BeldelinProxy.getInstance().doLogin(sActivity, loginListenerCallBack);
            }
        });
    }

    // 注销
    public static void logout() {
        // Registering the listener before Beldelin.logout means the SDK's logout result is
        // forwarded to Lua even if login was never called.
        logoutListener();
        Beldelin.logout(sActivity);
    }

    private static Beldelin.LogoutListener logoutListenerCallBack = null;

    public static void logoutListener() {
        // The null check makes repeated calls from login, relogin and logout register one listener
        // only.
        if (logoutListenerCallBack == null) {
            logoutListenerCallBack = new Beldelin.LogoutListener() {

                @Override
                public void onLogout(Object return_values) {
                    // The SDK message is mapped to a numeric string for Lua. For example "logout
                    // onSuccess" gives {"1"}, "relogin" gives {"2"}, the session-expired text
                    // gives {"3"}, and any other message, including a null value (which becomes
                    // ""), gives {"10"}.
                    String msg = return_values != null ? return_values.toString() : "";
                    Log.i("logout ", msg);
                    String[] rets;
                    if (msg.equals("logout onSuccess")) {//注销成功
                        rets = new String[]{"1"};
                    } else if (msg.equals("relogin")) {  //切换账号，需要重新登录
                        rets = new String[]{"2"};
                    } else if (msg.equals("会话失效，请重新登录")) {  //会话失效，请重新登录
                        rets = new String[]{"3"};
                    } else {
                        rets = new String[]{"10"};
                    }
                    LuaJavaBridge.callLuaGlobalFunc("logout", rets);
                }
            };
            BeldelinProxy.getInstance().setLogoutListener(logoutListenerCallBack);
        }

    }

    /**
     * Shared completion handler for every login-style request. On success it sends seven fields:
     * code, msg, uid, uname, token, klPerson, thirdPartyData. On failure it sends two (code, msg).
     * If no callback id is set, the array is parked in loginRets instead.
     */
    private static Beldelin.LoginListener loginListenerCallBack = new Beldelin.LoginListener() {
        @Override
        public void onComplete(int code, String msg, BeldelinEntity user) {
            try {
                Log.i("login onComplete ", code + msg + loginCallBack);
                // The id is read into a local once, so both branches use the same value even if
                // another request overwrites loginCallBack meanwhile.
                int curCallback = loginCallBack;
                String[] rets;
                if (code == 0) {
                    String uid = user.getUserId();
                    String uname = user.getUname();
                    String token = user.getKLSSO();
                    String klPerson = user.getKLPERSON();
                    String thirdPartyData = user.getThirdPartyData();
                    boolean isNewUser = user.getIsNewUser();
                    // The ad SDK is initialised only for accounts the platform flags as new.
                    if (isNewUser) {
                        Beldelin.initAd(sActivity, KartHelper.getPackageName());
                    }
                    rets = new String[]{String.valueOf(code), msg, uid, uname, token, klPerson, thirdPartyData};
                    if (curCallback > 0) {
                        LuaJavaBridge.callLuaFunc(curCallback, rets, true);
                    } else {
                        loginRets = rets;
                    }
                    Log.i("login complete", "uid:" + uid + " uname:" + uname);
                } else {
                    // A failure shows the SDK's message as a toast and also reports it to Lua.
                    BeldelinToastUtil.showMessage(sActivity, msg);
                    rets = new String[]{String.valueOf(code), msg};
                    if (curCallback > 0) {
                        LuaJavaBridge.callLuaFunc(curCallback, rets, true);
                    } else {
                        loginRets = rets;
                    }
                }
                // Cleared after each completion, success or failure. Any exception, such as a null
                // user on code 0, skips this reset and only logs "Exception", leaving the old id
                // in place.
                loginCallBack = 0;
            } catch (Exception e) {
                Log.i("login onComplete ", "Exception");
            }
        }

    };

    public static void setServerId(String serverId) {
        BeldelinProxy.getInstance().setBeldelinServerId(serverId);
    }

    // 获取服务器列表
    public static void getServerList(int callback) {
        // Unlike the other flows, the id is cleared only when it was positive. The result array is
        // always code, msg, serverListInfo, and the typed serverLists list is ignored.
        getServerListCallBack = callback;
        Beldelin.getServerList(sActivity, new Beldelin.GetServerListListener() {
            @Override
            public void onComplete(int code, String msg, ArrayList<BeldelinServerListEntity> serverLists, String serverListInfo) {
                Log.i("get server list ", code + " " + msg + " servers:" + serverListInfo);
                final String[] rets = {String.valueOf(code), msg, serverListInfo};
                final int curCallback = getServerListCallBack;
                if (curCallback > 0) {
                    LuaJavaBridge.callLuaFunc(curCallback, rets, true);
                    getServerListCallBack = 0;
                }
                // A non-zero code also shows the message as a toast, after Lua has been told.
                if (code != 0) {
                    BeldelinToastUtil.showMessage(sActivity, msg);
                }
            }
        }, false);
    }

    // 购买
    public static void purchase(final String itemName, final int price, final int rate, final String partnersOrderId, int callback) {
        // adStatClick fires before the purchase UI opens. googlePlayPurchase does not do this.
        purchaseCallBack = callback;
        adStatClick();
        KartHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("purchase begin", itemName + "|" + price + "|" + rate + "|" + partnersOrderId);
                BeldelinProxy.getInstance().purchase(sActivity, itemName, price, rate, partnersOrderId, purchaseListenerCallBack);
            }
        });
    }

    /**
     * One shared listener serves purchase and googlePlayPurchase. Every result is forwarded, so
     * Lua also hears of a failed or cancelled purchase.
     */
    private static Beldelin.PurchaseDialogListener purchaseListenerCallBack = new Beldelin.PurchaseDialogListener() {
        @Override
        public void onComplete(int code, String msg) {
            Log.i("purchase", code + "|" + msg);
            int curCallback = purchaseCallBack;
            // Clearing the id before calling Lua means a second onComplete for the same purchase
            // finds 0 and is dropped.
            purchaseCallBack = 0;
            String[] rets = {String.valueOf(code), msg};
            if (curCallback > 0) {
                LuaJavaBridge.callLuaFunc(curCallback, rets, true);
            }
        }
    };

    // 谷歌支付
    public static void googlePlayPurchase(final String itemName, final int price, final int rate, final String partnersOrderId, int callback) {
        // Shares purchaseCallBack with purchase, so starting one purchase while another is pending
        // replaces the earlier callback.
        purchaseCallBack = callback;
        KartHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("purchase begin", itemName + "|" + price + "|" + rate + "|" + partnersOrderId);
                // The order id and listener are handed to the SDK first, then the store flow
                // starts with only itemName. price and rate are only logged here.
                Beldelin.prepareSingleChannelPurchase(sActivity, partnersOrderId, purchaseListenerCallBack);
                Beldelin.googlePlayPurchase(sActivity, itemName);
            }
        });
    }

    // 兑换商品成功监听
    public static void setPurchaseSuccessListener() {
        // Registered on the UI thread, which runs after init's synchronous work. It reports each
        // successful payment to the ad-statistics hook.
        KartHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BeldelinProxy.getInstance().setPurchaseSuccessListener(
                        new Beldelin.PurchaseListener() {
                            @Override
                            public void onComplete(int resultCode, String payResp) {
                                if (resultCode == 0) {
                                    // 支付成功
                                    try {
                                        // The payment response must hold a "data" object with
                                        // string fields pay_amount and pay_coins. Missing fields
                                        // or a non-numeric pay_coins throw, and the empty catch
                                        // skips the statistic without any log.
                                        JSONObject json = BeldelinUtil.parseJson(payResp);
                                        JSONObject jsonData = json
                                                .getJSONObject("data");
                                        String payAmount = jsonData
                                                .getString("pay_amount");
                                        String payCoins = jsonData
                                                .getString("pay_coins");
                                        Log.i("setPurchaseSuccessListener", payAmount + "|" + payCoins);
                                        float coins = Float.parseFloat(payCoins);
                                        // The coin count is divided by 3 and reported as a USD
                                        // unit price. For example pay_coins "30" gives 30.0f / 3 =
                                        // 10.0f.
                                        adStatPurchase("klcoins", 1, "USD", coins / 3);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
            }
        });
    }

    // 退出游戏
    public static void exit(int callback) {
        exitCallBack = callback;
        // Two outcomes reach Lua: {"2"} from onNodialog, and {"1"} from onComplete, which then
        // also finishes the Activity.
        BeldelinProxy.getInstance().exit(sActivity, new Beldelin.ExitCallback() {

            @Override
            public void onNodialog() {
                int curCallback = exitCallBack;
                exitCallBack = 0;
                String[] rets = {"2"};
                if (curCallback > 0) {
                    LuaJavaBridge.callLuaFunc(curCallback, rets, true);
                }
            }

            @Override
            public void onComplete() {
                int curCallback = exitCallBack;
                exitCallBack = 0;
                String[] rets = {"1"};
                if (curCallback > 0) {
                    LuaJavaBridge.callLuaFunc(curCallback, rets, true);
                }
                // finish runs after the Lua callback, so Lua sees the exit result before the
                // Activity is torn down.
                sActivity.finish();
            }
        });
    }

    public static void sdkExit() {
        try {
            // Reflective call to an optional public sdkExit on the Activity. If it is absent,
            // NoSuchMethodException is printed and nothing else happens.
            Method method = sActivity.getClass().getMethod("sdkExit");
            if (method != null) {
                method.invoke(sActivity);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 重新登录
    public static void relogin(int loginType, int callback) {
        // Unlike login, relogin does not pass a login type to setLologinType and calls reLogin
        // instead of doLogin. The result still goes through loginListenerCallBack.
        loginCallBack = callback;
        KartHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logoutListener();
                Beldelin.setCompany(getCompany());
                BeldelinProxy.getInstance().reLogin(sActivity, loginListenerCallBack);
            }
        });
    }

    // 提交角色信息
    public static void submitRoleInfo(String roleId, String roleName, String roleLv, String submitType, String roleCTime, String bp, String vipLevel, String roleBalance, String zoneName, String remark, String roleGender, String roleProfession, String roleProfessionId) {
        // Each channel gets its own bundle keys. A null channel or one not listed here submits
        // nothing. The roleId parameter shadows the static roleId field, which this method does
        // not change.
        String channel = BeldelinProxy.getInstance().getMetaData().getString("Beldelin.channel");
        if (channel != null) {
            if (channel.equals("beldelin")) {
                Bundle bundle = new Bundle();
                bundle.putString("roleId", roleId);
                bundle.putString("roleName", roleName);
                bundle.putString("roleLevel", roleLv);
                // submitType must not be null on the beldelin channel. An unrecognised value leaves
                // submitType out of the bundle.
                if (submitType.equals("create_role")) {
                    bundle.putString("submitType", "createRole");
                } else if (submitType.equals("enter_server")) {
                    bundle.putString("submitType", "enterServer");
                } else if (submitType.equals("level_up")) {
                    bundle.putString("submitType", "upgrade");
                }
                bundle.putString("roleCTime", roleCTime);
                bundle.putString("vipLevel", vipLevel);
                bundle.putString("roleBalance", roleBalance);
                bundle.putString("zoneName", zoneName);
                bundle.putString("remark", remark);
                // On this channel the profession name and id travel in the generic extension1 and
                // extension2 slots.
                bundle.putString("extension1", roleProfession);
                bundle.putString("extension2", roleProfessionId);
                BeldelinProxy.getInstance().submitRoleInfo(sActivity, bundle);
            } else if (channel.equals("xiaomi")) {
                // This channel uses its own key names: remark becomes partyName, roleBalance
                // becomes balance and zoneName becomes serverName.
                Bundle bundle = new Bundle();
                bundle.putString("roleId", roleId);
                bundle.putString("roleName", roleName);
                bundle.putString("roleLevel", roleLv);
                bundle.putString("balance", roleBalance);
                bundle.putString("partyName", remark);
                bundle.putString("vipLevel", vipLevel);
                bundle.putString("serverName", zoneName);
                BeldelinProxy.getInstance().submitRoleInfo(sActivity, bundle);
            } else if (channel.equals("uc")) {
                Bundle bundle = new Bundle();
                bundle.putString("roleId", roleId);
                bundle.putString("roleName", roleName);
                bundle.putString("roleLevel", roleLv);
                bundle.putString("roleCTime", roleCTime);
                bundle.putString("vipLevel", vipLevel);
                bundle.putString("zoneName", zoneName);
                bundle.putString("remark", remark);
                BeldelinProxy.getInstance().submitRoleInfo(sActivity, bundle);
            } else if (channel.equals("aligames")) {
                Bundle bundle = new Bundle();
                bundle.putString("roleId", roleId);
                bundle.putString("roleName", roleName);
                bundle.putString("roleLevel", roleLv);
                bundle.putString("roleCTime", roleCTime);
                bundle.putString("vipLevel", vipLevel);
                bundle.putString("zoneName", zoneName);
                bundle.putString("remark", remark);
                BeldelinProxy.getInstance().submitRoleInfo(sActivity, bundle);
            } else if (channel.equals("qihoo")) {
                Bundle bundle = new Bundle();
                bundle.putString("roleId", roleId);
                bundle.putString("roleName", roleName);
                bundle.putString("roleLevel", roleLv);
                bundle.putString("roleCTime", roleCTime);
                bundle.putString("vipLevel", vipLevel);
                bundle.putString("zoneName", zoneName);
                bundle.putString("remark", remark);
                BeldelinProxy.getInstance().submitRoleInfo(sActivity, bundle);
            } else if (channel.equals("huawei")) {
                // Only three fields are sent for this channel.
                Bundle bundle = new Bundle();
                bundle.putString("remark", remark);//guildName
                bundle.putString("roleName", roleName);
                bundle.putString("roleId", roleId);
                BeldelinProxy.getInstance().submitRoleInfo(sActivity, bundle);
            }
        }
    }

    /**
     * This getter and the three after it turn a missing metadata string into "", so callers can
     * compare the value without a null check.
     */
    public static String getChannel() {
        String channel = BeldelinProxy.getInstance().getMetaData().getString("Beldelin.channel");
        channel = channel == null ? "" : channel;
        return channel;
    }

    public static String getPayChannel() {
        String payChannel = BeldelinProxy.getInstance().getMetaData().getString("Beldelin.payChannel");
        payChannel = payChannel == null ? "" : payChannel;
        return payChannel;
    }

    public static String getLocation() {
        String location = BeldelinProxy.getInstance().getMetaData().getString("Beldelin.location");
        location = location == null ? "" : location;
        return location;
    }

    public static String getCompany() {
        String company = BeldelinProxy.getInstance().getMetaData().getString("Beldelin.company");
        company = company == null ? "" : company;
        return company;
    }

    /**
     * Any exception from the lookup, for example getMetaData returning null, is swallowed and the
     * result is 0.
     */
    public static int getProductId() {
        int productId = 0;
        try {
            productId = BeldelinProxy.getInstance().getMetaData().getInt("Beldelin.productId");
        } catch (Exception e) {
        }
        return productId;
    }

    public static int getUnionId() {
        int unionId = 0;
        try {
            unionId = BeldelinProxy.getInstance().getMetaData().getInt("Beldelin.unionId");
        } catch (Exception e) {
        }
        return unionId;
    }

    public static String getOpenUDID() {
        return Beldelin.getOpenUDID(sActivity);
    }

    // 显示信息
    public static void showMessage(String msg) {
        BeldelinToastUtil.showMessage(sActivity, msg);
    }

    /**
     * These three boolean reads have no try, so an exception from getMetaData propagates to the
     * caller. Absent keys read as false through Bundle.getBoolean.
     */
    public static boolean isDebugMode() {
        return BeldelinProxy.getInstance().getMetaData().getBoolean("Beldelin.debugMode");
    }

    //是否是内网
    public static boolean isIntranet() {
        return BeldelinProxy.getInstance().getMetaData().getBoolean("intranet");
    }

    public static boolean isTestPackage() {
        return BeldelinProxy.getInstance().getMetaData().getBoolean("testPackage");
    }

    //是否是内测
    public static boolean isCBT() {
        // Same read as the other flags, but guarded: any exception yields false.
        boolean cbt = false;
        try {
            cbt = BeldelinProxy.getInstance().getMetaData().getBoolean("isCBT");
        } catch (Exception e) {
        }
        return cbt;
    }

    //跳转链接
    public static void redirectUrl(final String url) {
        KartHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole URL is form-encoded before being handed to the SDK. For example "a
                    // b&c" becomes "a+b%26c". An encoding failure is swallowed, and then no
                    // redirect happens.
                    Beldelin.redirectUrl(sActivity, URLEncoder.encode(url, "UTF-8"));
                } catch (Exception e) {
                }
            }
        });
    }

    //显示web
    public static void showWeb(final String url) {
        KartHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BeldelinProxy.getInstance().showWeb(sActivity, url, null);
            }
        });
    }

    //adStatLevel统计
    public static void adStatLevel(int level) {
        try {
            // Each adStat method below uses the same pattern: look up an optional public Activity
            // method with exact parameter types and invoke it. A missing method or invocation
            // failure is printed and ignored.
            Method method = sActivity.getClass().getMethod("adStatLevel", int.class);
            if (method != null) {
                method.invoke(sActivity, level);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //adStatPurchase统计
    public static void adStatPurchase(String statName, int itemNumber, String currencyCode, float unitPrice) {
        try {
            // The parameter types must match exactly, with primitive int and float, or getMethod
            // will not find the hook.
            Method method = sActivity.getClass().getMethod("adStatPurchase", String.class, int.class, String.class, float.class);
            if (method != null) {
                method.invoke(sActivity, statName, itemNumber, currencyCode, unitPrice);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //adStatRegistration统计
    public static void adStatRegistration() {
        try {
            Method method = sActivity.getClass().getMethod("adStatRegistration");
            if (method != null) {
                method.invoke(sActivity);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //adStatFP统计
    public static void adStatFP() {
        try {
            Method method = sActivity.getClass().getMethod("adStatFP");
            if (method != null) {
                method.invoke(sActivity);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //adStatClick统计
    public static void adStatClick() {
        try {
            Method method = sActivity.getClass().getMethod("adStatClick");
            if (method != null) {
                method.invoke(sActivity);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //facebookCenterShow 显示
    public static void facebookCenterShow(String roleId) {
        PlatformSdk.roleId = roleId;
        // A null or empty id stops here before any hook call, but the field above has already been
        // overwritten.
        if (PlatformSdk.roleId == null || PlatformSdk.roleId.equals("")) return;
        try {
            Method method = sActivity.getClass().getMethod("facebookCenterShow", String.class);
            if (method != null) {
                method.invoke(sActivity, roleId);
            }
        } catch (Exception e) {
        }
    }

    //achievementId 解锁
    public static void unlockAchievements(String idName, int callBack) {
        // The achievement and leaderboard methods below swallow every exception silently, unlike
        // the adStat methods, which print them.
        achievementCallBack = callBack;
        try {
            Method method = sActivity.getClass().getMethod("unlockAchievements", String.class);
            if (method != null) {
                method.invoke(sActivity, idName);
            }
        } catch (Exception e) {
        }
    }

    //achievementId 增加
    public static void incrementAchievements(String idName, int cur_steps, int callBack) {
        achievementCallBack = callBack;
        try {
            Method method = sActivity.getClass().getMethod("incrementAchievements", String.class, int.class);
            if (method != null) {
                method.invoke(sActivity, idName, cur_steps);
            }
        } catch (Exception e) {
        }
    }

    //achievementId 显示
    public static void showAchievements() {
        try {
            Method method = sActivity.getClass().getMethod("showAchievements");
            if (method != null) {
                method.invoke(sActivity);
            }
        } catch (Exception e) {
        }
    }

    //leaderboardId 提交
    public static void submitScore(String leaderboardID, int score, int callBack) {
        leaderboardCallBack = callBack;
        try {
            Method method = sActivity.getClass().getMethod("submitScore", String.class, int.class);
            if (method != null) {
                method.invoke(sActivity, leaderboardID, score);
            }
        } catch (Exception e) {
        }
    }

    //leaderboardId 显示
    public static void showLeaderboards(String leaderboardID) {
        try {
            Method method = sActivity.getClass().getMethod("showLeaderboards", String.class);
            if (method != null) {
                method.invoke(sActivity, leaderboardID);
            }
        } catch (Exception e) {
        }
    }

    public static void openMail(final String to, final String subject, final String text, final int callback) {
        KartHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sActivity != null) {
                    try {
                        Intent i = new Intent(Intent.ACTION_SENDTO);
                        if (to != null) i.setData(Uri.parse("mailto:" + to));
                        if (subject != null) i.putExtra(Intent.EXTRA_SUBJECT, subject);
                        if (text != null) i.putExtra(Intent.EXTRA_TEXT, text);

                        boolean hasMailAPP = true;
                        // The mail-app check runs only when a callback is supplied. If no activity
                        // can handle the mailto intent, Lua receives "" and nothing is launched.
                        // With callback 0 the intent is started directly, and a failure to start
                        // is swallowed.
                        if (callback != 0) {
                            List<ResolveInfo> infos = sActivity.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                            if (infos.size() == 0) {
                                hasMailAPP = false;
                                LuaJavaBridge.callLuaFunc(callback, "", true);
                            }
                        }
                        if (hasMailAPP) sActivity.startActivity(i);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    public static void showUserCenter() {
        // The dialog result is ignored, and Lua gets no callback for the user center.
        Beldelin.showUserCenter(sActivity, new Beldelin.DialogListener() {
            @Override
            public void onComplete(int code, String msg) {

            }
        });
    }

    public static void getUserCode(int callback) {
        userCodeCallBack = callback;
        KartHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Beldelin.getUserCode(sActivity, new Beldelin.GetUserCodeListener() {
                    @Override
                    public void onComplete(int code, String msg, Bitmap bitmap) {
                        Log.i("getUserCode", code + "|" + msg);
                        int curCallback = userCodeCallBack;
                        userCodeCallBack = 0;
                        // On success the bitmap's raw pixels are Base64-encoded for Lua along with
                        // its width and height. A non-zero code or a null bitmap sends only code
                        // and msg.
                        if (code == 0 && bitmap != null) {
                            int bytes = 0;
                            // The buffer size comes from the API available at runtime. For
                            // example, a bitmap with 400 row bytes and height 50 needs 20000
                            // bytes, which Base64 with NO_WRAP turns into 26668 characters.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                                bytes = bitmap.getRowBytes() * bitmap.getHeight();
                            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                bytes = bitmap.getByteCount();
                            } else {
                                bytes = bitmap.getAllocationByteCount();
                            }
                            ByteBuffer buf = ByteBuffer.allocate(bytes);
                            // copyPixelsToBuffer writes the pixels in the bitmap's own config and
                            // row layout. Lua needs the width and height sent alongside to rebuild
                            // the image.
                            bitmap.copyPixelsToBuffer(buf);
                            String content = Base64.encodeToString(buf.array(), Base64.NO_WRAP);
                            String[] rets = {String.valueOf(code), msg, content, String.valueOf(bitmap.getWidth()), String.valueOf(bitmap.getHeight())};
                            Log.i("getUserCode", bitmap.getByteCount() + "|" + bytes);
                            Log.i("getUserCode", buf.array().length + "|" + bitmap.getRowBytes() + "|" + bitmap.getWidth() + "|" + bitmap.getHeight());
                            Log.i("getUserCode", content.length() + "|" + content);
                            try {
                                // Both files live in the app's private files directory. The PNG is
                                // overwritten on each call, while the text file is opened in
                                // append mode, so each call adds another copy of the raw pixel
                                // bytes.
                                File dir = sActivity.getFilesDir();
                                FileOutputStream out = new FileOutputStream(new File(dir, "yanzhengma.png"));
                                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                                out.flush();
                                out.close();

                                FileOutputStream fOut = new FileOutputStream(new File(dir, "yanzheng1.txt"), true);
                                byte[] b = buf.array();
                                for (int i = 0; i < b.length; i++) {
                                    fOut.write(b[i]);
                                }
                                fOut.flush();
                                fOut.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (curCallback > 0) {
                                LuaJavaBridge.callLuaFunc(curCallback, rets, true);
                            }
                        } else {
                            String[] rets = {String.valueOf(code), msg};
                            if (curCallback > 0) {
                                LuaJavaBridge.callLuaFunc(curCallback, rets, true);
                            }
                        }
                    }
                });
            }
        });
    }

    public static void getInheritPwd(String yanzhengma, int callback) {
        getInheritPwdCallBack = callback;
        KartHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Beldelin.getInheritPwd(sActivity, yanzhengma, new Beldelin.RequestDataListener() {
                    @Override
                    public void onComplete(int code, String msg, BeldelinDataEntity data) {
                        // The array always has three entries. On failure pwd stays "", and on
                        // success it is whatever data.getData() returns.
                        String pwd = "";
                        int curCallback = getInheritPwdCallBack;
                        getInheritPwdCallBack = 0;
                        if (code == 0) {
                            pwd = data.getData();
                        }
                        String[] rets = {String.valueOf(code), msg, pwd};
                        if (curCallback > 0) {
                            LuaJavaBridge.callLuaFunc(curCallback, rets, true);
                        }
                    }
                });
            }
        });
    }

    public static void setInheritPwd(String password, String uname, int callback) {
        // Uses the login callback slot and listener, so Lua receives the result in the same
        // seven-field or two-field form as a normal login.
        loginCallBack = callback;
        KartHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Beldelin.setInheritByPwd(sActivity, password, uname, loginListenerCallBack);
            }
        });
    }

    public static void autoPlay(int callback) {
        loginCallBack = callback;
        KartHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The numeric product id is turned into a string by appending "". A missing key
                // makes getInt return 0, so the SDK receives "0".
                String productId = BeldelinProxy.getInstance().getMetaData().getInt("Beldelin.productId") + "";
                Beldelin.autoPlay(sActivity, productId, loginListenerCallBack);
            }
        });
    }

    public static String getSystemLang() {
        return Beldelin.getSystemLang(sActivity);
    }

    public static void setLang(String language) {
        Beldelin.setLang(language);
    }

    public static String getLang() {
        return Beldelin.getLang();
    }

    public static void getNotice(int callback) {
        // Same single-slot pattern: a second getNotice before the first completes replaces the
        // callback, and the earlier result then goes to the newer id.
        getNoticeCallback = callback;
        BeldelinNoticeUtil.getNotice(sActivity, new BeldelinNoticeUtil.GetNoticeListener() {
            @Override
            public void onComplete(int code, String msg, String jsonData) {
                int curCallback = getNoticeCallback;
                getNoticeCallback = 0;
                // jsonData is passed to Lua unchanged, as the third entry of the array.
                String[] rets = {String.valueOf(code), msg, jsonData};
                if (curCallback > 0) {
                    LuaJavaBridge.callLuaFunc(curCallback, rets, true);
                }
            }
        });
    }
}
