package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics NDK kit (see io.fabric.sdk.android.Fabric): native crashes are
 * the engine's, which is not here, so it only starts.
 */
public class CrashlyticsNdk extends Kit {
}
