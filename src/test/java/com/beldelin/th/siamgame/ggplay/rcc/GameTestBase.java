/*
 * Shared setup for the game's Robolectric tests. Each test gets a freshly launched GameActivity
 * and its controller. Helpers read or await the ordered record of engine calls, build the exact
 * lines that record holds for Android and Lua answers, check the log, edit manifest metadata and
 * run queued main-thread work. Tests compare whole strings, so the formatting helpers must match
 * the record's text exactly.
 */
package com.beldelin.th.siamgame.ggplay.rcc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;

import com.beldelin.platform.android.Beldelin;
import com.obsalia.lib.ActivityHelper;
import com.obsalia.lib.CommonCall;
import com.obsalia.lib.FabricCrashlytics;
import com.obsalia.lib.KSurfaceView;
import com.obsalia.lib.KartHelper;
import com.obsalia.lib.PlatformSdk;

import libgame.ShadowKartNative;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * Each test starts GameActivity as the launcher would, on a device with an accelerometer, with
 * the engine stand-in's record and the static state that jobs set cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Drives the activity's lifecycle; tests call pause, resume, stop and destroy on it.
     */
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    @Before
    public void launchGame() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Added before the activity is built, so the accelerometer can be found when the game asks
        // for it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Static fields keep values set by earlier tests, so each one is put back to its launch
        // value here.
        ReflectionHelpers.setStaticField(ActivityHelper.class, "gHasNavBar", false);
        ReflectionHelpers.setStaticField(ActivityHelper.class, "gViewFixedWidth", -1);
        ReflectionHelpers.setStaticField(ActivityHelper.class, "gBatteryReceiver", null);
        ReflectionHelpers.setStaticField(KartHelper.class, "gAccelerometerEnabled", false);
        ReflectionHelpers.setStaticField(CommonCall.class, "mIndicatorDialog", null);
        ReflectionHelpers.setStaticField(PlatformSdk.class, "loginRets", null);
        ReflectionHelpers.setStaticField(FabricCrashlytics.class, "mIsInited", false);
        Beldelin.setBillingPaysForTest(false);
        // Cleared before the build, so the record holds only calls from this launch on.
        ShadowKartNative.clear();
        // setup runs create, start and resume, and makes the activity visible.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
    }

    /** The last Lua answer's strings, after its handler. */
    protected static String[] lastLuaAnswer() {
        List<String> calls = engine();
        String line = calls.get(calls.size() - 1);
        // Takes the text inside the brackets and splits it on ", ", with -1 keeping empty trailing
        // strings. For example, "[callFuncWithArray, 1, 7, ok, ]" yields four values and an empty
        // string, and dropping the first three leaves ok and "". A value that itself holds ", "
        // would be split.
        String[] parts = line.substring(line.indexOf('[') + 1, line.length() - 1).split(", ", -1);
        return Arrays.copyOfRange(parts, 3, parts.length);
    }

    protected KSurfaceView surfaceView() {
        return (KSurfaceView) activity.getSurfaceView();
    }

    /** The window system brings up the game's surface. */
    protected WindowSurface bringUpSurface() {
        WindowSurface holder = new WindowSurface();
        surfaceView().surfaceCreated(holder);
        return holder;
    }

    /** The app's manifest settings; changes made here are seen by the platform SDK. */
    protected static Bundle metaData() {
        Context app = RuntimeEnvironment.getApplication();
        // The bundle inside the package manager's own record, so a change here is seen by later
        // lookups of the app's metadata.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    protected static void idle() {
        // Runs the tasks posted to the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<String> engine() {
        return ShadowKartNative.calls();
    }

    /** The line the engine stand-in prints for an OnAndroidResult. */
    protected static String result(String group, String... rets) {
        // Arrays.toString gives a bracketed, comma-space list, so result("G", "a", "b") is
        // "KartNative.OnAndroidResult G [a, b]".
        return "KartNative.OnAndroidResult " + group + " " + Arrays.toString(rets);
    }

    /** The engine's line for a Lua callback with an array, released after the call. */
    protected static String luaResult(int handler, String... rets) {
        // Three leading fields come before the answer strings, so luaResult(7, "ok") builds
        // [callFuncWithArray, 1, 7, ok] in group LuaBridge.
        String[] all = new String[rets.length + 3];
        all[0] = "callFuncWithArray";
        all[1] = "1";
        all[2] = String.valueOf(handler);
        System.arraycopy(rets, 0, all, 3, rets.length);
        return result("LuaBridge", all);
    }

    protected static boolean logged(String tag, String msg) {
        // Compares the whole message for equality, not a substring.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(msg));
    }

    protected static void assertEngineGot(String line) {
        assertTrue("engine got " + engine() + ", not " + line, engine().contains(line));
    }

    /** For answers that come from another thread. */
    protected static void awaitEngine(String line) throws InterruptedException {
        // Checks up to 100 times, 50 ms apart (about five seconds at most), then asserts with the
        // record in the failure message.
        for (int i = 0; i < 100 && !engine().contains(line); i++) {
            Thread.sleep(50);
        }
        assertEngineGot(line);
    }
}
