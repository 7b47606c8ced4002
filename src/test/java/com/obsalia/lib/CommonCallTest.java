/*
 * Drives string commands through KartHelper.callCommonMethod and checks what they do to the shared
 * activity: the intents it starts, the reported-exception list, the recorded crash keys and a
 * scheduled relaunch alarm. FabricCrashlytics.logException is also called directly to check how a
 * multi-line trace becomes stack frames and which reports are dropped. Each test reads the next
 * started activity, or notes the size of the reported list before acting, so counts stay right
 * even if the list already holds reports.
 */
package com.obsalia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.beldelin.th.siamgame.ggplay.rcc.GameActivity;
import com.beldelin.th.siamgame.ggplay.rcc.GameTestBase;
import com.crashlytics.android.Crashlytics;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.List;

public class CommonCallTest extends GameTestBase {
    @Test
    public void openUrlAndDialPhoneStartTheirActivities() {
        KartHelper.callCommonMethod("openURL", new String[] {"https://example.org/a"});
        // getNextStartedActivity consumes the intent it returns, so the later read sees only the
        // dial intent.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/a"), view.getData());
        KartHelper.callCommonMethod("dialPhone", new String[] {"tel:12345"});
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:12345"), dial.getData());
    }

    @Test
    public void unknownCommandsAndBadArgumentsChangeNothing() {
        // An unknown name, a command given no argument and one given a non-boolean argument must
        // neither start an activity nor send a line to the engine.
        KartHelper.callCommonMethod("noSuchCommand", new String[0]);
        KartHelper.callCommonMethod("setAccelerometerOn", new String[0]);
        KartHelper.callCommonMethod("setKeepScreenOn", new String[] {"yes"});
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(engine().isEmpty());
    }

    @Test
    public void logExceptionReportsWithTheVersionKey() {
        List<Throwable> reported = Crashlytics.getExceptions();
        // The list may already hold reports, so only the entry added from this index on is
        // checked.
        int before = reported.size();
        KartHelper.callCommonMethod("logException", new String[] {"lua error"});
        assertEquals(before + 1, reported.size());
        Throwable ex = reported.get(before);
        assertEquals("lua error", ex.getMessage());
        // The report carries the Lua message alone; the test expects no Java frames to be
        // attached.
        assertEquals(0, ex.getStackTrace().length);
        assertEquals(activity.getCustomVersion(), Crashlytics.getKeys().get("Version"));
    }

    @Test
    public void crashReportStackFramesAndSkippedReports() {
        List<Throwable> reported = Crashlytics.getExceptions();
        int before = reported.size();
        // Each newline-separated line becomes one frame, here two; the second is named util.lua:9
        // with line number -1, so the text after the colon is not parsed as a line number.
        FabricCrashlytics.logException("r", "main.lua:3\nutil.lua:9");
        StackTraceElement[] frames = reported.get(before).getStackTrace();
        assertEquals(2, frames.length);
        assertEquals("util.lua:9", frames[1].getMethodName());
        assertEquals(-1, frames[1].getLineNumber());

        // Neither a null message nor a report made while mIsInited is false adds an entry, so the
        // list grows by exactly one across the whole test.
        FabricCrashlytics.logException(null, "x");
        ReflectionHelpers.setStaticField(FabricCrashlytics.class, "mIsInited", false);
        FabricCrashlytics.logException("before init", null);
        assertEquals(before + 1, reported.size());
    }

    @Test
    public void doRestartSetsTheRelaunchAlarmFinishesAndExits() {
        // A one-element array lets the anonymous SecurityManager write the exit status back; -1
        // means exit was never called.
        int[] exitStatus = {-1};
        SecurityManager previous = System.getSecurityManager();
        // System.exit would end the test run: the host refuses it and notes the status.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check is allowed, including the one that restoring the
            // previous manager in the finally block needs.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit refused by the test host");
            }
        });
        try {
            KartHelper.callCommonMethod("doRestart", new String[0]);
        } finally {
            // Restoring in finally lets later tests exit normally even if the command throws.
            System.setSecurityManager(previous);
        }
        assertEquals(0, exitStatus[0]);
        assertTrue(activity.isFinishing());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The relaunch must be due within 100 ms of now, which leaves room for the time between
        // scheduling and this check.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= 100);
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(GameActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
