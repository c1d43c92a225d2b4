package com.crashlytics.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Crashlytics (Fabric's crash reporter), which is not served: it keeps the custom
 * keys in memory and writes each logged exception, with those keys, to the Android log instead of
 * sending a report.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";
    static final Map<String, String> keys = new LinkedHashMap<>();

    public static void setString(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
    }

    public static void logException(Throwable throwable) {
        synchronized (keys) {
            Log.e(TAG, "non-fatal " + keys, throwable);
        }
    }
}
