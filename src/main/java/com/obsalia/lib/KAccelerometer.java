/*
 * Forwards accelerometer readings to native code, remapping x and y for the current screen
 * orientation. Callers pair enable and disable to register and unregister the listener with the
 * sensor service. The display rotation captured at construction decides whether the axes are
 * swapped.
 */
package com.obsalia.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class KAccelerometer implements SensorEventListener {
    private final SensorManager mSensorManager;
    private final Sensor mAccelerometer;
    private final int mNaturalOrientation;

    public KAccelerometer(Context context)
    {
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // This is the rotation at construction time and is never refreshed, so later rotation
        // changes do not affect the swap decision.
        mNaturalOrientation = display.getRotation();
    }

    public void enable()
    {
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void disable()
    {
        mSensorManager.unregisterListener(this);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /** SensorEventListener methods */
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            int screenOrientation = KartHelper.getMainActiviy().getResources().getConfiguration().orientation;
            // If the display was rotated at construction, landscape maps (x, y) to (-y, x); for
            // example, (1, 2) becomes (-2, 1).
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE &&
                mNaturalOrientation != Surface.ROTATION_0)
            {
                // x, y need to be swapped
                float tmp = x;
                x = -y;
                y = tmp;
            }
            else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT &&
                mNaturalOrientation != Surface.ROTATION_0)
            {
                // x, y need to be swapped
                float tmp = x;
                x = y;
                y = -tmp;
            }

            // The event timestamp is passed as is, in nanoseconds.
            KartNative.OnSensorChanged(x, y, z, event.timestamp);
        }
    }
}
