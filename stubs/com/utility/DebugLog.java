// Stand-in for the maker's own utility library (com.utility), which no registry serves:
// only the members this app calls, logging to android.util.Log.
package com.utility;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "Weather";

    public static void loge(String message) {
        Log.e(TAG, message);
    }

    public static void loge(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void logd(String message) {
        Log.d(TAG, message);
    }
}
