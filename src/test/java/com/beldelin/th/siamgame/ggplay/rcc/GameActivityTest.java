/*
 * Checks how GameActivity handles launch, lifecycle, surface, input, display and sensors. Each
 * test drives it through Robolectric's controller and shadows, then reads the ordered record of
 * engine calls, the log and the window flags. Tests that need a surface create it by hand through
 * the view's surfaceCreated, as the window system would, so KartNative.Init enters the record only
 * then. Some tests build a fresh GameActivity after changing device state, so the new activity
 * starts under that state.
 */
package com.beldelin.th.siamgame.ggplay.rcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.obsalia.lib.ActivityHelper;
import com.obsalia.lib.KartHelper;
import com.obsalia.lib.PlatformSdk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

public class GameActivityTest extends GameTestBase {
    /**
     * Surface id the engine got in its Init call; later window calls are checked against it.
     */
    private int surfaceId;

    private void bringUpSurfaceAndReadId() {
        bringUpSurface();
        String init = engine().get(0);
        assertTrue(init, init.startsWith("KartNative.Init AssetManager Surface(valid=true) "));
        // Init's fourth space-separated word is the id: for "KartNative.Init AssetManager
        // Surface(valid=true) 42", split gives index 3 = "42".
        surfaceId = Integer.parseInt(init.split(" ")[3]);
    }

    @Test
    public void launchStartsTheSdksAndDestroyEndsTheEngine() {
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertSame(surfaceView(), KartHelper.getFrameLayout().getChildAt(0));
        assertEquals(1, surfaceView().getId());
        assertSame(activity, KartHelper.getMainActiviy());
        assertSame(activity, PlatformSdk.getActivity());
        // The launch starts each SDK with the activity; they are checked through their log lines
        // and the crash-report key.
        assertTrue(logged("platform sdk init", "arg0:0 location:th productId:1001"));
        assertTrue(logged("connectGoogle complete", "0|connected"));
        assertTrue(logged("SpeechUtility", "createUtility appid=UDID"));
        assertEquals("1.0.0.rcc", Crashlytics.getKeys().get("Version"));
        assertTrue(logged("AppsFlyer", "startTracking com.beldelin.th.siamgame.ggplay.rcc key YOUR_APPSFLYER_DEV_KEY"));
        assertTrue(logged("BeldelinProxy", "onResume"));

        WindowSurface holder = bringUpSurface();
        controller.pause();
        controller.resume();
        // Index 0 is the Init from bringUpSurface, so pause and resume follow at 1 and 2.
        assertEquals(Arrays.asList("KartNative.OnPause", "KartNative.OnResume"), engine().subList(1, 3));
        assertTrue(logged("BeldelinProxy", "onPause"));

        // The activity goes first: the engine ends when the window system takes the surface.
        controller.pause().stop().destroy();
        assertFalse(engine().contains("KartNative.Term"));
        surfaceView().surfaceDestroyed(holder);
        assertEquals("KartNative.Term", engine().get(engine().size() - 1));
        assertTrue(logged("BeldelinProxy", "onDestroy"));
    }

    @Test
    public void destroyAfterTheSurfaceIsGoneEndsTheEngineAtOnce() {
        WindowSurface holder = new WindowSurface();
        surfaceView().surfaceCreated(holder);
        surfaceView().surfaceDestroyed(holder);
        controller.pause().stop().destroy();
        // With no surface left, destroy itself sends Term as the last engine call.
        assertEquals("KartNative.Term", engine().get(engine().size() - 1));
    }

    /**
     * Builds an event with the given action and pointer count. Pointer i has id 5i and sits at
     * (10+20i, 20+20i), so pointer 0 is id 0 at (10, 20) and pointer 1 is id 5 at (30, 40). Times,
     * meta and button state, device, edge flags, source and flags are zero, and precision is 1.
     */
    private static MotionEvent touch(int action, int pointers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i * 5;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 20 * i;
            coords[i].y = 20 + 20 * i;
        }
        return MotionEvent.obtain(0, 0, action, pointers, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void surfaceTouchesAndKeysReachTheEngine() {
        WindowSurface holder = new WindowSurface();
        bringUpSurfaceAndReadId();
        // Destroying and creating again through another holder gives TermWindow and then
        // InitWindow, both carrying the same surface id.
        surfaceView().surfaceDestroyed(holder);
        surfaceView().surfaceCreated(holder);

        // Encodes pointer index 1 in the action's index bits (1 << ACTION_POINTER_INDEX_SHIFT,
        // masked by ACTION_POINTER_INDEX_MASK), so POINTER_DOWN and POINTER_UP name the second
        // pointer.
        int second = MotionEvent.ACTION_POINTER_INDEX_MASK & (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        surfaceView().onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
        // DOWN and POINTER_DOWN each begin only the pointer the action names, while MOVE and
        // CANCEL carry every pointer as arrays of ids, x and y.
        surfaceView().onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 2));
        surfaceView().onTouchEvent(touch(MotionEvent.ACTION_MOVE, 2));
        // POINTER_UP ends only id 5, and the later UP ends id 0.
        surfaceView().onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 2));
        surfaceView().onTouchEvent(touch(MotionEvent.ACTION_UP, 1));
        surfaceView().onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 2));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back and menu are consumed and forwarded as OnKeyDown with their key codes, 4 and 82.
        assertTrue(surfaceView().onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(surfaceView().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        // The back key-up is consumed but adds no engine call; volume-up is not consumed and not
        // forwarded.
        assertTrue(surfaceView().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(surfaceView().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        List<String> expected = Arrays.asList(
                "KartNative.TermWindow " + surfaceId,
                "KartNative.InitWindow Surface(valid=true) " + surfaceId,
                "KartNative.TouchesBegin 0 10.0 20.0",
                "KartNative.TouchesBegin 5 30.0 40.0",
                "KartNative.TouchesMove [0, 5] [10.0, 30.0] [20.0, 40.0]",
                "KartNative.TouchesEnd 5 30.0 40.0",
                "KartNative.TouchesEnd 0 10.0 20.0",
                "KartNative.TouchesCancel [0, 5] [10.0, 30.0] [20.0, 40.0]",
                "KartNative.OnKeyDown 4",
                "KartNative.OnKeyDown 82");
        // Index 0 is the Init from bringUpSurfaceAndReadId, and the rest must match in this order.
        assertEquals(expected, engine().subList(1, engine().size()));
    }

    @Test
    public void surfaceWithoutAValidSurfaceIsIgnored() {
        // Robolectric's plain holder gives no valid Surface, so no Init is sent, and pause and
        // resume then send nothing either.
        surfaceView().surfaceCreated(new org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder());
        controller.pause().resume();
        assertTrue(engine().isEmpty());
    }

    @Test
    public void screenScaleLandscapeFixBrightnessAndKeepOn() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The size is scaled by 0.75 and rounded by adding 0.5 before truncating: 1080 * 0.75 =
        // 810 exactly, while 721 * 0.75 = 540.75 gives 541.
        int width = (int) (dm.widthPixels * 0.75f + 0.5f);
        int height = (int) (dm.heightPixels * 0.75f + 0.5f);
        KartHelper.callCommonMethod("setContentScaleFactor", new String[] {"0.75"});
        // The engine receives a null first value, then the scaled size, then the factor.
        assertEngineGot("KartNative.OnContentScaleChanged null " + width + " " + height + " 0.75");

        // Each landscape change toggles the fixed width by one, so the surface size really changes.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // From an even width such as 810, the first change gives 811 and the next returns to 810;
        // an odd start goes down by one instead.
        assertEquals(width + (width % 2 == 0 ? 1 : -1), (int) ReflectionHelpers.getStaticField(ActivityHelper.class, "gViewFixedWidth"));
        assertEquals(dm.widthPixels, surfaceView().getLayoutParams().width);
        controller.configurationChange();
        assertEquals(width, (int) ReflectionHelpers.getStaticField(ActivityHelper.class, "gViewFixedWidth"));

        KartHelper.callCommonMethod("setScreenBrightness", new String[] {"0.5"});
        assertEquals(0.5f, KartHelper.getScreenBrightness(), 0.001f);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        // -1 follows the system brightness: 51 on the 0..255 scale gives 51 / 255 = 0.2.
        KartHelper.callCommonMethod("setScreenBrightness", new String[] {"-1"});
        assertEquals(0.2f, KartHelper.getScreenBrightness(), 0.001f);

        KartHelper.callCommonMethod("setKeepScreenOn", new String[] {"1"});
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        KartHelper.callCommonMethod("setKeepScreenOn", new String[] {"0"});
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void navigationBarIsHiddenAgainWhileRunningAndDialogsKeepItHidden() {
        // Reporting no hardware keys makes the device count as having a navigation bar, so a new
        // activity is built to launch with it.
        ShadowSystemProperties.override("qemu.hw.mainkeys", "0");
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertTrue(ActivityHelper.hasNavBar());
        View decor = activity.getWindow().getDecorView();
        int hidden = decor.getSystemUiVisibility();
        assertNotEquals(0, hidden & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertNotEquals(0, hidden & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        // While the game runs, a visibility change that shows the bar is answered by setting the
        // hiding flags again.
        assertEquals(hidden, decor.getSystemUiVisibility());

        KartHelper.callCommonMethod("NativeAlert", new String[] {"3", "t", "m", "OK", ""});
        // Alert dialogs get the same hiding flags on their own window.
        assertEquals(hidden, ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().getSystemUiVisibility());

        ActivityHelper.onPause(activity);
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        // After the pause, the flags are no longer restored.
        assertEquals(0, decor.getSystemUiVisibility());
    }

    @Test
    public void accelerometerOnOffFollowsPauseAndRemapsAxes() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        KartHelper.callCommonMethod("setAccelerometerOn", new String[] {"1"});
        // Turning the accelerometer on registers exactly one listener with the sensor manager.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1, 2, 3}).setTimestamp(7).build());
        // At natural rotation the values pass unchanged, followed by the event timestamp.
        assertEngineGot("KartNative.OnSensorChanged 1.0 2.0 3.0 7");

        controller.pause();
        // Pause unregisters the listener, and resume registers it again while the accelerometer
        // stays on.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.resume();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        KartHelper.callCommonMethod("setAccelerometerOn", new String[] {"0"});
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // A display not at its natural rotation turns the axes by 90 degrees.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        ReflectionHelpers.setStaticField(KartHelper.class, "gAccelerometerEnabled", false);
        // A fresh activity is built so it starts with the display already at 90 degrees.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        KartHelper.callCommonMethod("setAccelerometerOn", new String[] {"1"});
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1, 2, 3}).setTimestamp(8).build());
        // At 90 degrees in portrait, (x, y, z) = (1, 2, 3) becomes (y, -x, z) = (2, -1, 3).
        assertEngineGot("KartNative.OnSensorChanged 2.0 -1.0 3.0 8");
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1, 2, 3}).setTimestamp(9).build());
        // In landscape at the same rotation, both turned axes change sign: (-y, x, z) = (-2, 1,
        // 3).
        assertEngineGot("KartNative.OnSensorChanged -2.0 1.0 3.0 9");
    }
}
