// Stand-in for the maker's own utility library (com.utility), which no registry serves:
// only the members this app calls, over the app's default SharedPreferences.
package com.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreference {
    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return get(context).getString(key, defaultValue);
    }

    public static void setString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return get(context).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return get(context).getBoolean(key, defaultValue);
    }
}
