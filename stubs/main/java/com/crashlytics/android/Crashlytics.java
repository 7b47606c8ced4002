package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Crashlytics kit (crash-report service, not served by a registry): it keeps
 * the custom keys and each reported exception, and logs the report with its stack trace and
 * keys instead of sending it.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final Map<String, String> sKeys = new TreeMap<>();
    private static final List<Throwable> sExceptions = new ArrayList<>();

    public static void setString(String key, String value) {
        Log.i(TAG, "setString " + key + "=" + value);
        sKeys.put(key, value);
    }

    public static void logException(Throwable throwable) {
        sExceptions.add(throwable);
        Log.e(TAG, "non-fatal " + throwable + " keys " + sKeys, throwable);
    }

    /** The reported exceptions, for checks. */
    public static List<Throwable> getExceptions() {
        return sExceptions;
    }

    /** The custom keys, for checks. */
    public static Map<String, String> getKeys() {
        return sKeys;
    }
}
