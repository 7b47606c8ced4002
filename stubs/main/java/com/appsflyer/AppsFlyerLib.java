package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer attribution SDK (ad attribution, not served by a registry): it
 * keeps the dev key and logs and keeps each event instead of sending it.
 */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();
    private final List<String> mEvents = new ArrayList<>();
    private String mDevKey = null;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public void startTracking(Application application, String devKey) {
        mDevKey = devKey;
        Log.i(TAG, "startTracking " + application.getPackageName() + " key " + devKey);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        String event = eventName + " " + eventValues;
        mEvents.add(event);
        Log.i(TAG, "trackEvent " + event);
    }

    /** The events kept so far, each "<name> <values>". */
    public List<String> getEvents() {
        return mEvents;
    }
}
