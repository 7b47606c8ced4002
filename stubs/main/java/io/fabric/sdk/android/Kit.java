package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for a Fabric kit (see Fabric).
 */
public abstract class Kit {
    protected void onStart(Context context) {
    }
}
