/*
 * Static state here and in BeldelinProxy stands in for the account and the store. signIn builds a
 * guest uid from the OpenUDID kept in the BeldelinUser preferences. getUserCode has to run before
 * getInheritPwd, which only accepts the code issued last. Billing results depend only on
 * setBillingPaysForTest, and googlePlayPurchase reports to the listener that
 * prepareSingleChannelPurchase stored last.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the publisher's platform SDK (sign-in, billing, account and game-server
 * services; no registry serves it). There is no server behind it: sign-in is a local guest
 * account made from this install's OpenUDID, kept in the "BeldelinUser" preferences; billing
 * answers unpaid unless a test's own call to setBillingPaysForTest says otherwise; the server
 * list holds only the id the game set. UI calls act on the device.
 */
public class Beldelin {
    private static final String TAG = "Beldelin";
    static final String PREFS = "BeldelinUser";

    public interface initCallback {
        void onComplete(int code, Object data);
    }

    public interface LoginListener {
        void onComplete(int code, String msg, BeldelinEntity entity);
    }

    public interface LogoutListener {
        void onLogout(Object values);
    }

    public interface GetServerListListener {
        void onComplete(int code, String msg, ArrayList<BeldelinServerListEntity> serverLists, String serverlistInfo);
    }

    public interface PurchaseDialogListener {
        void onComplete(int code, String msg);
    }

    public interface PurchaseListener {
        void onComplete(int code, String payResp);
    }

    public interface ExitCallback {
        void onNodialog();

        void onComplete();
    }

    public interface DialogListener {
        void onComplete(int code, String msg);
    }

    public interface GetUserCodeListener {
        void onComplete(int code, String msg, Bitmap bitmap);
    }

    public interface RequestDataListener {
        void onComplete(int code, String msg, BeldelinDataEntity data);
    }

    private static String sCompany = "";
    private static String sLang = "";
    private static String sSignedInName = null;
    private static String sUserCode = null;
    private static boolean sBillingPays = false;
    private static String sPurchaseOrderId = null;
    private static PurchaseDialogListener sSingleChannelListener = null;

    /** Billing answers unpaid; only a test's own call may make it pay. */
    public static void setBillingPaysForTest(boolean pays) {
        sBillingPays = pays;
    }

    static boolean billingPays() {
        return sBillingPays;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getOpenUDID(Context context) {
        SharedPreferences prefs = prefs(context);
        String udid = prefs.getString("openudid", "");
        if (udid.isEmpty()) {
            udid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("openudid", udid).commit();
        }
        return udid;
    }

    private static String guestUid(Context context) {
        // The uid is "g" plus the first 12 of the 32 hex characters of the OpenUDID, so it stays
        // the same as long as the preferences keep openudid.
        return "g" + getOpenUDID(context).substring(0, 12);
    }

    private static String guestName(Context context) {
        return "guest_" + guestUid(context);
    }

    /** The account's inherit password, made once for this install. */
    private static String inheritPassword(Context context) {
        SharedPreferences prefs = prefs(context);
        String pwd = prefs.getString("inherit_pwd", "");
        if (pwd.isEmpty()) {
            pwd = UUID.randomUUID().toString().substring(0, 8);
            prefs.edit().putString("inherit_pwd", pwd).commit();
        }
        return pwd;
    }

    /**
     * Signs in the local guest account. The first sign-in on this install is a new user. The uid,
     * the product id and the track_url setting are stored where BeldelinNoticeUtil.track reads
     * them.
     */
    static void signIn(Activity activity, LoginListener listener) {
        SharedPreferences prefs = prefs(activity);
        boolean isNewUser = !prefs.getBoolean("signed_in", false);
        String uid = guestUid(activity);
        String uname = guestName(activity);
        String trackUrl = BeldelinConf.a("track_url");
        prefs.edit().putBoolean("signed_in", true)
                .putString("uid", uid)
                .putString("pid", String.valueOf(BeldelinProxy.getInstance().getMetaData().getInt("Beldelin.productId")))
                .putString("track_url", trackUrl == null ? "" : trackUrl)
                .commit();
        sSignedInName = uname;
        String token = UUID.randomUUID().toString();
        String person = "{\"uid\":\"" + uid + "\",\"company\":\"" + sCompany + "\"}";
        Log.i(TAG, "signed in " + uname + (isNewUser ? " (new user)" : ""));
        listener.onComplete(0, "login success", new BeldelinEntity(uid, uname, token, person, "{\"type\":\"guest\"}", isNewUser));
    }

    public static void autoPlay(Activity activity, String productId, LoginListener listener) {
        Log.i(TAG, "autoPlay productId " + productId);
        signIn(activity, listener);
    }

    public static void logout(Activity activity) {
        sSignedInName = null;
        LogoutListener listener = BeldelinProxy.getInstance().getLogoutListener();
        if (listener != null) {
            listener.onLogout("logout onSuccess");
        }
    }

    public static void setCompany(String company) {
        sCompany = company;
    }

    public static void setLang(String lang) {
        sLang = lang;
    }

    public static String getLang() {
        return sLang;
    }

    public static String getSystemLang(Activity activity) {
        return Locale.getDefault().getLanguage();
    }

    public static void initAd(Activity activity, String packageName) {
        Log.i(TAG, "initAd " + packageName);
    }

    public static void getServerList(Activity activity, GetServerListListener listener, boolean showDialog) {
        ArrayList<BeldelinServerListEntity> servers = new ArrayList<>();
        JSONArray info = new JSONArray();
        String serverId = BeldelinProxy.getInstance().getBeldelinServerId();
        if (serverId != null) {
            servers.add(new BeldelinServerListEntity(serverId));
            info.put(new JSONObject(Collections.singletonMap("serverId", serverId)));
        }
        listener.onComplete(0, "", servers, info.toString());
    }

    public static void prepareSingleChannelPurchase(Activity activity, String orderId, PurchaseDialogListener listener) {
        sPurchaseOrderId = orderId;
        sSingleChannelListener = listener;
    }

    public static void googlePlayPurchase(Activity activity, String itemName) {
        Log.i(TAG, "googlePlayPurchase " + itemName + " order " + sPurchaseOrderId);
        if (sSingleChannelListener == null) {
            return;
        }
        if (sBillingPays) {
            sSingleChannelListener.onComplete(0, "purchase success");
        } else {
            sSingleChannelListener.onComplete(1, "purchase not paid");
        }
    }

    /** The url arrives form-encoded. */
    public static void redirectUrl(Activity activity, String encodedUrl) {
        try {
            openUrl(activity, URLDecoder.decode(encodedUrl, "UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "redirectUrl " + encodedUrl + ": " + e);
        }
    }

    static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void showUserCenter(Activity activity, DialogListener listener) {
        String name = sSignedInName == null ? "not signed in" : sSignedInName;
        BeldelinToastUtil.showMessage(activity, name);
        listener.onComplete(0, name);
    }

    /** Issues a new code for this account and hands back a small bitmap of it. */
    public static void getUserCode(Activity activity, GetUserCodeListener listener) {
        sUserCode = String.format(Locale.US, "%06d", new Random().nextInt(1000000));
        // One 4x8 block a digit, its grey level given by the digit.
        Bitmap bitmap = Bitmap.createBitmap(sUserCode.length() * 4, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // For the code 070000, columns 4 to 7 get level 7*25=175. Digits 0 to 9 give levels 0
            // to 225.
            int level = (sUserCode.charAt(x / 4) - '0') * 25;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                bitmap.setPixel(x, y, 0xFF000000 | level << 16 | level << 8 | level);
            }
        }
        listener.onComplete(0, sUserCode, bitmap);
    }

    public static void getInheritPwd(Activity activity, String code, RequestDataListener listener) {
        if (sUserCode != null && sUserCode.equals(code)) {
            listener.onComplete(0, "", new BeldelinDataEntity(inheritPassword(activity)));
        } else {
            listener.onComplete(2, "invalid code", null);
        }
    }

    public static void setInheritByPwd(Activity activity, String password, String uname, LoginListener listener) {
        if (guestName(activity).equals(uname) && inheritPassword(activity).equals(password)) {
            signIn(activity, listener);
        } else {
            listener.onComplete(3, "wrong password or name", null);
        }
    }
}
