/*
 * Declares the JNI entry points into the native engine. Every member is a static native method, so
 * the library that defines them must be loaded before any call. Java code sends it lifecycle,
 * surface, touch, key, joystick and sensor events, and native code gets results back through
 * OnAndroidResult, which KartHelper.postAndroidResult calls.
 */
package com.obsalia.lib;

import android.content.res.AssetManager;
import android.view.Surface;

public class KartNative {

    public static native void OnAndroidResult(String groupName, String[] rets);

    public static native void Init(final AssetManager assetManager, final Surface jSurface, int surfaceId, int surfaceMode);
    public static native void Term();
    
    public static native boolean OnKeyDown(int keyCode);
    public static native boolean OnKeyUp(int keyCode);
    
    public static native void OnResume();
    public static native void OnPause();
    
    public static native void TouchesBegin(int id, float x, float y);
    public static native void TouchesEnd(int id, float x, float y);

    /**
     * Move and cancel take parallel arrays with one entry per pointer at the same index; begin and
     * end take a single pointer.
     */
    public static native void TouchesMove(int[] ids, float[] xs, float[] ys);
    public static native void TouchesCancel(int[] ids, float[] xs, float[] ys);
    
    public static native void InitWindow(final Surface jSurface, int surfaceId);
    public static native void TermWindow(int surfaceId);

    public static native void OnContentScaleChanged(final Surface jSurface, int surfaceId, int surfaceMode, float scalingLevel);
	
    public static native void JoystickAxisLS(float x, float y);
    public static native void JoystickTrigger(int triggerId, float value);
    
    public static native void OnSensorChanged(float x, float y, float z, long timestamp);
}
