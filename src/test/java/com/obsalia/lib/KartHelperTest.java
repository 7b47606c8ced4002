/*
 * Checks the device, app, storage, preference, network-report and process calls of KartHelper
 * against values set through Robolectric shadows and the app's manifest meta-data. Most calls are
 * static and take no context, so the test that mounts storage sets up a new GameActivity before
 * the paths are read again. Other tests stub process memory with a custom shadow, answer a report
 * request from a local HTTP server, and check finishing against killing the process.
 */
package com.obsalia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.beldelin.th.siamgame.ggplay.rcc.GameActivity;
import com.beldelin.th.siamgame.ggplay.rcc.GameTestBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class KartHelperTest extends GameTestBase {
    @Test
    public void deviceAndAppFacts() throws Exception {
        // No external storage mounted: both paths are internal.
        assertEquals(activity.getFilesDir().getAbsolutePath(), KartHelper.getWritablePath());
        assertEquals(activity.getCacheDir().getAbsolutePath(), KartHelper.getTempPath());
        assertEquals("en", KartHelper.getCurrentLanguage());
        assertEquals(Build.MODEL, KartHelper.getDeviceModel());
        assertEquals(Build.VERSION.RELEASE, KartHelper.getVersionRelease());
        assertEquals(35, KartHelper.getVersionSDK());
        assertEquals("com.beldelin.th.siamgame.ggplay.rcc", KartHelper.getPackageName());

        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        mem.totalMem = 4L << 30;
        mem.availMem = 1L << 30;
        shadowOf(am).setMemoryInfo(mem);
        // Memory is reported in KiB: 4 << 30 bytes (4294967296) divided by 1024 gives 4194304, and
        // 1 << 30 gives 1048576.
        assertEquals(4194304, KartHelper.getTotalMemory());
        assertEquals(1048576, KartHelper.getAvailableMemory());
        assertTrue(KartHelper.getCPUIdentifier().length() > 0);
        assertTrue(KartHelper.getCPUMaxFreq() >= 0);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Wi-Fi maps to 1, mobile data to 2 and no active network to 0.
        assertEquals(1, KartHelper.getNetReachableStatus());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, KartHelper.getNetReachableStatus());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, KartHelper.getNetReachableStatus());

        // The battery level comes from the level extra of ACTION_BATTERY_CHANGED and is read after
        // idle() lets the broadcast be delivered.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
        idle();
        assertEquals(57, KartHelper.getBatteryLevel());

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels, KartHelper.getWidthPixels());
        assertEquals(dm.heightPixels, KartHelper.getHeightPixels());
        // Both values are truncated to int, so a density of 1.5 would expect 1 and a DPI of 240.
        assertEquals((int) dm.density, KartHelper.getDensity());
        assertEquals((int) (dm.density * 160), KartHelper.getDPI());

        assertEquals("1.0.0", KartHelper.getVersionName());
        assertEquals("beldelin", KartHelper.getPublisher());
        // Only the device id's length of 32 characters is checked.
        assertEquals(32, KartHelper.getOpenUDID().length());
        assertEquals("th", KartHelper.getLocation());
        assertFalse(KartHelper.isDebugMode() || KartHelper.isIntranet() || KartHelper.isTestPackage());
        // Meta-data lookups return null, without throwing, for a missing key and for a null key.
        assertEquals("beldelin", KartHelper.getMetaValue(activity, "Beldelin.channel"));
        assertNull(KartHelper.getMetaValue(activity, "Beldelin.productId"));
        assertNull(KartHelper.getMetaValue(activity, null));
        // A new instance and the activity must report the same custom version string.
        assertEquals("1.0.0.rcc", new KartHelper().getCustomVersion());
        assertEquals("1.0.0.rcc", activity.getCustomVersion());
    }

    /** The device's part: Robolectric's ActivityManager reports no process memory. */
    @Implements(ActivityManager.class)
    public static class DeviceMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One entry with dalvik 1000 and native 234, so the expected total is 1234.
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 1000;
            info.nativePss = 234;
            return new Debug.MemoryInfo[] {info};
        }
    }

    @Test
    @Config(shadows = DeviceMemory.class)
    public void totalPssIsThisProcesses() {
        assertEquals(1234, KartHelper.getTotalPSS());
    }

    @Test
    public void mountedStorageGivesExternalPathsAndTheObbWhenItExists() throws Exception {
        // Mounted storage changes which directories the helper returns, so a new activity is set
        // up before they are read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), KartHelper.getWritablePath());
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), KartHelper.getTempPath());
        // No OBB file exists yet, so the path comes back empty, not null.
        assertEquals("", KartHelper.getObbFilePath());
        String pkg = activity.getPackageName();
        // The expected name is main.1.<package>.obb in Android/obb/<package> on external storage.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.1." + pkg + ".obb");
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());
        // The new file is found only after the activity is set up again.
        Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals(obb.getPath(), KartHelper.getObbFilePath());
    }

    @Test
    public void preferencesKeepIntFloatAndString() {
        // An absent key returns the default that was passed in.
        assertEquals(3, KartHelper.prefGetIntForKey("level", 3));
        KartHelper.prefSetIntForKey("level", 12);
        KartHelper.prefSetFloatForKey("volume", 0.25f);
        KartHelper.prefSetStringForKey("name", "kart");
        assertEquals(12, KartHelper.prefGetIntForKey("level", 3));
        assertEquals(0.25f, KartHelper.prefGetFloatForKey("volume", 1f), 0f);
        assertEquals("kart", KartHelper.prefGetStringForKey("name", ""));
        // The values are stored in the KartUserPref shared preferences, so they can be read
        // without the helper.
        assertEquals(12, activity.getSharedPreferences("KartUserPref", 0).getInt("level", 0));
    }

    @Test
    public void reportDataByUrlSendsAGet() throws Exception {
        // A capacity of one holds the single expected request, and poll waits up to five seconds
        // because the handler may run on another thread.
        BlockingQueue<String> requests = new ArrayBlockingQueue<>(1);
        // Port 0 lets the OS pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("ok\n".getBytes());
            exchange.close();
            // The request is recorded only after the response has been sent and the exchange
            // closed.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        });
        server.start();
        try {
            KartHelper.reportDataByUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/report?step=5");
            assertEquals("GET /report?step=5", requests.poll(5, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void terminateProcessFinishesOrKills() {
        // false only finishes the activity, while true kills this process, which Robolectric
        // records instead of ending the JVM.
        KartHelper.terminateProcess(false);
        assertTrue(activity.isFinishing());
        KartHelper.terminateProcess(true);
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
