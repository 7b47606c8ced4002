/*
 * Builds status-bar notifications and schedules local ones through the alarm service, adapting
 * each step to the running Android version. addLocalNotification packs an id, text and repeat
 * interval into a broadcast intent for LocalNotificationReceiver and arms an alarm keyed by that
 * id. removeLocalNotification cancels the alarm for the same id, and setNextNotification re-arms a
 * one-shot alarm from an intent the caller provides. One-shot alarms go through setAlarmTime,
 * which turns seconds into wall-clock milliseconds. buildNotification and
 * updateNotificationSummary put notifications under a shared group key and keep a summary entry
 * that counts them.
 */
package com.obsalia.lib;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.lang.reflect.Method;

public class LocalPush {
    /**
     * Group key shared by built notifications and the summary; it is only set on Android N and
     * later.
     */
    private static final String  NOTIFICATION_GROUP = "com.obsalia.lib.local_push";
    /**
     * Id reserved for the group summary; updateNotificationSummary skips any notification with
     * this id when counting.
     */
    private static final int     NOTIFICATION_GROUP_SUMMARY_ID = 1;

    public static String getMainActivityName(Context context) {
        String packageName = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Returns an empty string when the package has no launcher intent.
        return launchIntent == null ? "" : launchIntent.getComponent().getClassName();
    }

    public static String getDisplayName(Context context) {
        PackageManager pm = context.getPackageManager();
        String name = pm.getApplicationLabel(context.getApplicationInfo())
                .toString();
        return name;
    }

    public static int getSmallIcon(Context context) {
        // Resource id of the application icon, usable as the smallIcon argument of
        // buildNotification.
        return context.getApplicationInfo().icon;
    }

    /**
     * Builds but does not post a notification that cancels itself on tap, with default sound and
     * vibration. Before Honeycomb it uses the old constructor and fills title and text by
     * reflection. From Honeycomb up to N it uses Notification.Builder without a group. On N and
     * later it also sets the shared group so updateNotificationSummary can bundle it.
     */
    @TargetApi(android.os.Build.VERSION_CODES.N)
    @SuppressWarnings("deprecation")
    public static Notification buildNotification(Context context, int smallIcon, String title, String content, PendingIntent contentIntent) {
        Notification notification;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            notification = new Notification(
                    smallIcon,
                    "",
                    System.currentTimeMillis());
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            try {
                // Looked up by name, so any failure only logs and returns the notification with no
                // title or text set.
                Method m = notification.getClass().getMethod(
                        "setLatestEventInfo",
                        new Class[] { Context.class, CharSequence.class,
                                CharSequence.class, PendingIntent.class });
                m.invoke(notification, context, title, content, contentIntent);
            } catch (Exception e) {
                Log.w("KartJava", "buildNotification failed");
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Notification.Builder builder = new Notification.Builder(context);

            builder.setContentIntent(contentIntent)
                    .setSmallIcon(smallIcon)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setGroup(NOTIFICATION_GROUP);
            notification = builder.build();
        } else {
            Notification.Builder builder = new Notification.Builder(context);

            builder.setContentIntent(contentIntent)
                    .setSmallIcon(smallIcon)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setContentTitle(title)
                    .setContentText(content);

            // getNotification is used because build() only exists from API 16, and this branch
            // starts at API 11.
            notification = builder.getNotification();
        }
        return notification;
    }

    /**
     * Does nothing below Android N. Counts this app's active notifications other than the summary:
     * with 3 of them it posts a summary reading "3 messages" under id 1, and with 0 or 1 it
     * removes the summary.
     */
    @TargetApi(android.os.Build.VERSION_CODES.N)
    public static void updateNotificationSummary(Context context, int smallIcon) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            int notificationCount = 0;
            StatusBarNotification [] nfs = notificationManager.getActiveNotifications();
            String thisPackageName = context.getPackageName();
            for(StatusBarNotification sbn : nfs) {
                if (thisPackageName.equals(sbn.getPackageName()) &&
                        sbn.getId() != NOTIFICATION_GROUP_SUMMARY_ID) {
                    notificationCount++;
                }
            }
            if (notificationCount > 1) {
                String groupMsg = notificationCount + " messages";
                Notification.Builder notificationBuilder = new Notification.Builder(context);

                notificationBuilder.setSmallIcon(smallIcon)
                        .setStyle(new Notification.BigTextStyle()
                                .setSummaryText(groupMsg))
                        .setGroup(NOTIFICATION_GROUP)
                        .setGroupSummary(true);

                Notification notification = notificationBuilder.build();
                notificationManager.notify(NOTIFICATION_GROUP_SUMMARY_ID, notification);
            } else {
                notificationManager.cancel(NOTIFICATION_GROUP_SUMMARY_ID);
            }
        }
    }

    /**
     * delta is the delay and interval the repeat period, both in seconds, so delta 60 fires a
     * minute from now. The request code is id with FLAG_UPDATE_CURRENT, so adding again with the
     * same id updates the existing pending intent's extras and replaces its alarm instead of
     * adding a second one.
     */
    public static void addLocalNotification(Context context, int id, String content, long delta, long interval) {
        Log.d("KartJava", "addLocalNotification: " + id + ", " + content);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(
                Context.ALARM_SERVICE);

        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("id", id);
        intent.putExtra("content", content);
        // Before KitKat the alarm service repeats by itself, so the receiver is told interval 0.
        // From KitKat only one-shot alarms are set, and the interval travels in the intent so
        // setNextNotification can re-arm from it.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            intent.putExtra("interval", 0);
        } else {
            intent.putExtra("interval", interval);
        }

        PendingIntent pendingService = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            // Pre-KitKat repeating alarm: it first fires at now + delta seconds, then every
            // interval seconds; an interval of 0 falls back to a single alarm.
            if (interval > 0) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + delta * 1000,
                        interval * 1000,
                        pendingService);
            } else {
                setAlarmTime(context, pendingService, delta);
            }
        } else {
            setAlarmTime(context, pendingService, delta);
        }
    }

    public static void removeLocalNotification(Context context, int id) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(
                Context.ALARM_SERVICE);

        // No extras here, but PendingIntent matching ignores extras, so the same receiver class
        // and request code id find the one made by addLocalNotification.
        Intent intent = new Intent(context, LocalNotificationReceiver.class);

        PendingIntent pendingService = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE yields null when no such pending intent exists, so removing an unknown id
        // does nothing.
        if (pendingService != null) {

            Log.d("KartJava", "removeLocalNotification: " + id);

            alarmManager.cancel(pendingService);
        }
    }

    /**
     * Arms a single alarm intervalSeconds from now for the given intent under request code id; a
     * zero or negative interval schedules nothing, which ends a repeating chain.
     */
    public static void setNextNotification(Context context, int id, long intervalSeconds, Intent intent) {
        Log.d("KartJava", "setNextNotification: intervalSeconds=" + intervalSeconds);

        if (intervalSeconds > 0) {
            PendingIntent pendingService = PendingIntent.getBroadcast(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            setAlarmTime(context, pendingService, intervalSeconds);
        }
    }
    
    /**
     * Converts delta seconds to an absolute RTC_WAKEUP time, so delta 30 gives now + 30000 ms. On
     * Marshmallow and later it calls setExactAndAllowWhileIdle by reflection so the alarm can fire
     * while the device is idle; if that fails it only prints a stack trace and sets no alarm.
     * KitKat to Lollipop use setExact, and older versions use set, which is exact on those
     * versions.
     */
    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
    private static void setAlarmTime(Context context, PendingIntent pendingService, long delta) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(
                Context.ALARM_SERVICE);
        long triggerAtMillis = System.currentTimeMillis() +
                delta * 1000;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                Method method = alarmManager.getClass().getMethod("setExactAndAllowWhileIdle", int.class, long.class, PendingIntent.class);
                method.invoke(alarmManager, AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingService);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingService);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingService);
        }
    }
}
