/*
 * Every shadowed native funnels into record. It formats the arguments into one line, with arrays
 * shown element by element and a Surface by its validity, then appends the line to a shared list
 * under a lock and prints it. calls returns a copy of that list and clear empties it, so a test
 * clears before acting and reads calls afterwards.
 */
package libgame;

import android.content.res.AssetManager;
import android.view.Surface;

import com.obsalia.lib.KartNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for libGame, the game's C++/Lua engine and renderer (not rebuilt): a Robolectric
 * shadow for KartNative's natives. It has no engine logic; it prints each call with its
 * arguments, e.g. "KartNative.OnAndroidResult EditBox [1, hello]", and keeps the lines for
 * checks. Listed under shadows= in robolectric.properties.
 */
@Implements(KartNative.class)
public class ShadowKartNative {
    private static final List<String> sCalls = new ArrayList<>();

    /** Prints and keeps one call into the engine. */
    public static void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args) {
            line.append(' ').append(format(arg));
        }
        synchronized (sCalls) {
            sCalls.add(line.toString());
        }
        System.out.println(line);
    }

    private static String format(Object arg) {
        if (arg instanceof Object[]) {
            return Arrays.toString((Object[]) arg);
        } else if (arg instanceof int[]) {
            return Arrays.toString((int[]) arg);
        } else if (arg instanceof float[]) {
            return Arrays.toString((float[]) arg);
        } else if (arg instanceof Surface) {
            return "Surface(valid=" + ((Surface) arg).isValid() + ")";
        } else if (arg instanceof AssetManager) {
            return "AssetManager";
        }
        return String.valueOf(arg);
    }

    /** The calls kept so far, oldest first. */
    public static List<String> calls() {
        synchronized (sCalls) {
            return new ArrayList<>(sCalls);
        }
    }

    public static void clear() {
        synchronized (sCalls) {
            sCalls.clear();
        }
    }

    @Implementation
    protected static void OnAndroidResult(String groupName, String[] rets) {
        record("KartNative.OnAndroidResult", groupName, rets);
    }

    @Implementation
    protected static void Init(AssetManager assetManager, Surface jSurface, int surfaceId, int surfaceMode) {
        record("KartNative.Init", assetManager, jSurface, surfaceId, surfaceMode);
    }

    @Implementation
    protected static void Term() {
        record("KartNative.Term");
    }

    @Implementation
    protected static boolean OnKeyDown(int keyCode) {
        record("KartNative.OnKeyDown", keyCode);
        // Answers true for every key code, since no engine here decides whether the key was
        // handled.
        return true;
    }

    @Implementation
    protected static boolean OnKeyUp(int keyCode) {
        record("KartNative.OnKeyUp", keyCode);
        return true;
    }

    @Implementation
    protected static void OnResume() {
        record("KartNative.OnResume");
    }

    @Implementation
    protected static void OnPause() {
        record("KartNative.OnPause");
    }

    @Implementation
    protected static void TouchesBegin(int id, float x, float y) {
        record("KartNative.TouchesBegin", id, x, y);
    }

    @Implementation
    protected static void TouchesEnd(int id, float x, float y) {
        record("KartNative.TouchesEnd", id, x, y);
    }

    @Implementation
    protected static void TouchesMove(int[] ids, float[] xs, float[] ys) {
        record("KartNative.TouchesMove", ids, xs, ys);
    }

    @Implementation
    protected static void TouchesCancel(int[] ids, float[] xs, float[] ys) {
        record("KartNative.TouchesCancel", ids, xs, ys);
    }

    @Implementation
    protected static void InitWindow(Surface jSurface, int surfaceId) {
        record("KartNative.InitWindow", jSurface, surfaceId);
    }

    @Implementation
    protected static void TermWindow(int surfaceId) {
        record("KartNative.TermWindow", surfaceId);
    }

    @Implementation
    protected static void OnContentScaleChanged(Surface jSurface, int surfaceId, int surfaceMode, float scalingLevel) {
        record("KartNative.OnContentScaleChanged", jSurface, surfaceId, surfaceMode, scalingLevel);
    }

    @Implementation
    protected static void JoystickAxisLS(float x, float y) {
        record("KartNative.JoystickAxisLS", x, y);
    }

    @Implementation
    protected static void JoystickTrigger(int triggerId, float value) {
        record("KartNative.JoystickTrigger", triggerId, value);
    }

    @Implementation
    protected static void OnSensorChanged(float x, float y, float z, long timestamp) {
        record("KartNative.OnSensorChanged", x, y, z, timestamp);
    }
}
