package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric (crash-report service, not served by a registry): with() starts the kits
 * it is given. Nothing is sent anywhere.
 */
public class Fabric {
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "start " + kit.getClass().getSimpleName());
            kit.onStart(context);
        }
    }
}
