/*
 * Builds a context whose resources follow the device's default locale instead of the locale the
 * given context already carries.
 */
package com.prilarex.weather.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class ContextUtils {

    /** The context with its resources in the app's locale, the device's default. */
    public static Context wrapContext(Context context) {
        // Copies the configuration first, so changing the locale leaves the given context's own
        // configuration as it was.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.getDefault());
        return context.createConfigurationContext(configuration);
    }
}
