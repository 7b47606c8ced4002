/*
 * Schedules local notifications both through the command string and through LocalPush directly,
 * fires the resulting alarms by hand with Robolectric, and checks the posted notifications, the
 * group summary and which alarms remain. Each firing is followed by idle() so the notification is
 * posted before it is read.
 */
package com.obsalia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.beldelin.th.siamgame.ggplay.rcc.GameActivity;
import com.beldelin.th.siamgame.ggplay.rcc.GameTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class LocalPushTest extends GameTestBase {
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Accepts a trigger time up to ten seconds short of the full delay, to cover the time between
     * scheduling and this check; for 60 s, anything from 50001 to 60000 ms passes.
     */
    private static void assertDueIn(long seconds, ShadowAlarmManager.ScheduledAlarm alarm) {
        long due = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue("due in " + due + " ms", due > seconds * 1000 - 10000 && due <= seconds * 1000);
    }

    @Test
    public void alarmPostsNotificationReschedulesAndCancels() {
        // The arguments are id, text, delay in seconds and repeat interval in seconds.
        KartHelper.callCommonMethod("addLocalNotification", new String[] {"3", "Fuel is full", "60", "3600"});
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertDueIn(60, alarm);

        alarms().fireAlarm(alarm);
        idle();
        Notification posted = notifications().getNotification(3);
        assertEquals("Fuel is full", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Game", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());
        // Id 1 holds the group summary, and a single notification does not produce one.
        assertNull(notifications().getNotification(1));

        // A repeating one is set again for its interval.
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        assertDueIn(3600, next);
        KartHelper.callCommonMethod("removeLocalNotification", new String[] {"3"});
        // Removing id 3 also cancels its rescheduled alarm.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void groupSummaryCountsTheOthersAndOneShotIsNotRescheduled() {
        // An interval of 0 makes a one-shot that is not scheduled again after it fires.
        LocalPush.addLocalNotification(activity, 3, "a", 1, 0);
        LocalPush.addLocalNotification(activity, 4, "b", 2, 0);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        Notification summary = notifications().getNotification(1);
        // The summary counts the posted notifications: ids 3 and 4 give 2 messages.
        assertEquals("2 messages", summary.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());

        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4);
        LocalPush.updateNotificationSummary(activity, LocalPush.getSmallIcon(activity));
        // With only id 3 left, updating removes the summary.
        assertNull(notifications().getNotification(1));

        // An intent with no extras posts nothing new, so only id 3 remains.
        new LocalNotificationReceiver().onReceive(activity, new Intent());
        assertEquals(1, notifications().size());
        // Removing an id that was never scheduled must not throw.
        LocalPush.removeLocalNotification(activity, 99);
    }
}
