/*
 * Static wrappers over SharedPreference that read settings by key with fixed defaults. Objects are
 * stored as JSON strings through Gson, and the Type parameter lets callers read generic types such
 * as lists.
 */
package com.prilarex.weather.database;

import android.content.Context;

import com.google.gson.Gson;
import com.utility.SharedPreference;

import java.lang.reflect.Type;

/**
 * The app's settings and saved objects, objects kept as Gson JSON strings.
 */
public class PreferenceHelper {

    public static boolean getBooleanSPR(String key, Context context) {
        // A missing key reads as false.
        return SharedPreference.getBoolean(context, key, false);
    }

    public static String getStringKey(String key, Context context) {
        // A missing key reads as an empty string, unlike getObjectSPR, which gives null.
        return SharedPreference.getString(context, key, "");
    }

    /** Returns null when nothing is stored under the key. */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = SharedPreference.getString(context, key, null);
        // The caller casts the result to the type it asked for.
        return json == null ? null : new Gson().fromJson(json, type);
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        SharedPreference.setString(context, key, new Gson().toJson(object));
    }

    public static boolean isLockScreenEnable(Context context) {
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }
}
