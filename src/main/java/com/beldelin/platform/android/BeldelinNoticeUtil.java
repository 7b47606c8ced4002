/*
 * Posts local notifications that open either the launcher or a given URI, keeps a rolling window
 * of notification ids, and wraps several platform services. The String overload of
 * showNotification turns the URI into an Intent and delegates to the Intent overload, which builds
 * the Notification through buildNotification and posts it under a shared static counter.
 * refreshToken initializes Firebase once per process through reflection, fetches the push token
 * and stores it in the "BeldelinUser" preferences, the same file track reads its URL and ids from.
 * The remaining helpers check the notification app-op, open the app's settings page, and pass
 * tracking parameters or a notice listener to objects they then start.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BeldelinNoticeUtil {
    /**
     * Id for the next notification; it is static, so ids keep rising across every call in the
     * process and are never reset.
     */
    private static int notificationId = 0;

    /**
     * An empty msg or a null context returns without posting; an empty uri falls back to the
     * launcher intent, otherwise the URI is wrapped in an ACTION_VIEW intent so whichever app
     * handles that URI opens it.
     */
    public static void showNotification(Context context, String msg, String uri, String title) {
        if(TextUtils.isEmpty(msg) || context == null) return;
        Intent intent;
        if(TextUtils.isEmpty(uri)){
            intent = BeldelinUtil.getLauncherIntent(context);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        // 清除目标Activity之上的Activity
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showNotification(context, msg, intent, title);
    }

    public static void showNotification(Context context, String msg, Intent intent, String title) {
        if(TextUtils.isEmpty(msg) || context == null) return;

        // Request code 0 with FLAG_UPDATE_CURRENT means a later notification whose intent matches
        // an earlier one (same action, data and component) reuses that PendingIntent and replaces
        // its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 创建通知
        Notification notification = buildNotification(context, msg, title, pendingIntent);
        if(notification != null) {
            // The counter advances before notify runs, so an id is consumed even when notify
            // throws; the exception is only logged.
            try {
                // 启动通知
                notificationManager.notify(notificationId++, notification);
            } catch (Exception e) {
                BeldelinUtil.logd("BeldelinNoticeUtil", e.getMessage());
            }
        }
        // Trace: after ids 0 to 4 are posted the counter is 5 and id 0 is cancelled; after id 5 it
        // is 6 and id 1 is cancelled, so at most the four newest ids stay shown.
        if(notificationId >= 5){
            // 清除五条之前的通知
            notificationManager.cancel(notificationId-5);
        }
    }

    /**
     * An empty title is replaced by the application name, and the icon starts as the application
     * icon.
     */
    private static Notification buildNotification(Context context, String msg, String title, PendingIntent pendingIntent) {
        if(TextUtils.isEmpty(title)){
            title = BeldelinUtil.getApplicationName(context);
        }
        int icon = BeldelinUtil.getApplicationIcon(context);
        // When the notifyIcon lookup yields a non-empty string it replaces the icon if it parses
        // as an int; a non-numeric value is logged and the application icon stays.
        if(!TextUtils.isEmpty(BeldelinConf.a("notifyIcon"))){
            try{
                icon = Integer.valueOf(BeldelinConf.a("notifyIcon"));
            }catch (Exception e){
                BeldelinUtil.logd("BeldelinNoticeUtil", e.getMessage());
            }
        }
        Notification notification = null;
        // Honeycomb and later use Notification.Builder; older versions fill a bare Notification
        // through the setLatestEventInfo method found by reflection.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            notification = new Notification.Builder(context)
                    .setContentText(msg)
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(icon).getNotification();
        } else {
            notification = new Notification();
            try{
                // If the reflective call fails the notification carries no title or text, but it
                // still gets the icon and flags below and is returned for posting.
                Method method = Notification.class.getDeclaredMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
                method.setAccessible(true);
                // 创建通知
                method.invoke(notification, context, title, msg, pendingIntent);
            } catch (Exception e) {
                BeldelinUtil.logd("BeldelinNoticeUtil", e.getMessage());
            }
            notification.icon = icon;
        }
        if(notification != null){
            // 显示LED灯
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            // 点击之后通知消息消失
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // 通知的模式，含led灯，震动，响铃等
            notification.defaults = Notification.DEFAULT_ALL;
            // 通知产生的时间，会在通知信息里显示
            notification.when = System.currentTimeMillis();
        }
        return notification;
    }

    private static boolean firebaseInitialized = false;
    /**
     * initializeApp is static, so the Class object passed as receiver is ignored; without the
     * Firebase library Class.forName throws and the error is only logged.
     */
    public static void initFirebase(Context ctx) {
        try{
            Class<?> cls = Class.forName("com.google.firebase.FirebaseApp");
            Method method = cls.getDeclaredMethod("initializeApp", Context.class);
            method.setAccessible(true);
            method.invoke(cls, ctx);
        } catch (Exception e) {
            BeldelinUtil.logd("BeldelinNoticeUtil", "initFirebase:" + e.getMessage());
        }
    }

    /**
     * Returns null whenever any reflective step fails, and in that case nothing is written to
     * preferences.
     */
    public static String refreshToken(Context ctx) {
        String token = null;
        // firebase初始化,只初始化一次
        if(!firebaseInitialized) {
            // The flag is set before initFirebase runs, so a failed initialization is not tried
            // again on later calls.
            firebaseInitialized = true;
            initFirebase(ctx);
        }
        try {
            Class<?> cls = Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            Method getInstance = cls.getDeclaredMethod("getInstance");
            Method getToken = cls.getDeclaredMethod("getToken");
            getToken.setAccessible(true);
            // getInstance is static and its result is the receiver for getToken.
            token = (String)getToken.invoke(getInstance.invoke(cls));
            // 设置信息保存
            SharedPreferences prefs = ctx.getSharedPreferences("BeldelinUser", Context.MODE_PRIVATE);
            // A null token passed to putString removes the devicetoken key instead of storing a
            // value.
            prefs.edit().putString("devicetoken", token).apply();
        } catch(Exception e) {
            BeldelinUtil.logd("BeldelinNoticeUtil", "refreshToken:" + e.getMessage());
        }
        return token;
    }

    /**
     * 判断有无通知权限
     */
    public static boolean isNotificationEnabled(Context context) {
        boolean isEnabled = true;
        // Below KitKat the check is skipped and the method reports true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            try {
                Class appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // OP_POST_NOTIFICATION is a static field, so the argument to get is ignored.
                int value = (Integer)opPostNotificationValue.get(Integer.class);
                // Only MODE_ALLOWED counts as enabled; ignored, errored or default modes give
                // false.
                isEnabled = ((int)checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (Exception e) {
                BeldelinUtil.logd("BeldelinNoticeUtil", e.getMessage());
                // Any reflection failure is reported as disabled, not enabled.
                isEnabled = false;
            }
        }
        return isEnabled;
    }

    /**
     * 前往app设置界面
     */
    public static void goToAppSetting(Activity activity) {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The first branch opens the app details screen with a "package:" URI; the Froyo branch
        // names the settings activity directly, so together the two cover every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {

            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", activity.getPackageName());
        }
        activity.startActivity(localIntent);
    }

    /**
     * Nothing is sent when task is empty, or when the preferences lack track_url or pid.
     */
    public static void track(final Context ctx, String type, String task) {
        if(TextUtils.isEmpty(task)) {
            return;
        }
        // pid/uid从登入信息中获取
        SharedPreferences prefs = ctx.getSharedPreferences("BeldelinUser", Context.MODE_PRIVATE);
        String url = prefs.getString("track_url", "");
        if(TextUtils.isEmpty(url)) {
            return;
        }
        String pid = prefs.getString("pid", "");
        if(TextUtils.isEmpty(pid)) {
            return;
        }
        // uid may be empty; it is sent as is.
        String uid = prefs.getString("uid", "");
        // 设置传输值
        final Bundle params = new Bundle();
        params.putString("type", type);
        params.putString("productId", pid);
        params.putString("packageName", ctx.getPackageName());
        params.putString("taskId", task);
        params.putString("udid", Beldelin.getOpenUDID(ctx));
        params.putString("uid", uid);
        // Release "9" gives "android9".
        params.putString("osVersion", "android" + Build.VERSION.RELEASE);
        params.putString("sdkVersion", "5.88.1515");
        params.putString("appVersion", BeldelinUtil.getApplicationVersion(ctx));
        // 发送上报请求
        eq req = new eq(url, params);
        req.start();
    }

    public interface GetNoticeListener {
        public void onComplete(int errcode, String errmsg, String response);
    }

    // 获取公告
    public static void getNotice(final Context ctx, final GetNoticeListener listener) {
        er req = new er(listener);
        req.start();
    }
}
