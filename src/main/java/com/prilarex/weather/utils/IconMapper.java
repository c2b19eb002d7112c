/*
 * Chooses the widget background drawable for a weather icon name.
 */
package com.prilarex.weather.utils;

import com.prilarex.weather.R;

public class IconMapper {

    /** The widget background for a weather icon name; cloudy for an unknown or empty one. */
    public static int getBackgroundRes(String weatherIcon) {
        if (weatherIcon == null) return R.drawable.bg_cloudy;
        // Any name starting with "clear" matches, so suffixed variants share one background.
        if (weatherIcon.startsWith("clear")) return R.drawable.bg_clear;
        // Snow and sleet use the rain background.
        if (weatherIcon.equals("rain") || weatherIcon.equals("snow") || weatherIcon.equals("sleet")) return R.drawable.bg_rain;
        return R.drawable.bg_cloudy;
    }
}
