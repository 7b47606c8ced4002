package com.beldelin.platform.android;

/**
 * Stand-in for the publisher platform SDK's settings (see Beldelin): a setting is the app's
 * manifest meta-data of that name, as a string, or null when there is none.
 */
public class BeldelinConf {
    public static String a(String key) {
        Object value = BeldelinProxy.getInstance().getMetaData().get(key);
        return value == null ? null : String.valueOf(value);
    }
}
