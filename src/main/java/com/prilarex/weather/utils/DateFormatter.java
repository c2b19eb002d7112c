/*
 * Formats epoch milliseconds as text in a chosen time zone, using the language of the given
 * context.
 */
package com.prilarex.weather.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {

    /** The date in the given time zone, e.g. "15 December 2026". */
    public static String formatDate(Context context, long millis, String timezoneId) {
        return formatDate(context, millis, timezoneId, "d MMMM yyyy");
    }

    /** The time in the given time zone by the pattern, in the context's language. */
    public static String formatDate(Context context, long millis, String timezoneId, String pattern) {
        // Takes the first of the configuration's locales, so a context from
        // ContextUtils.wrapContext formats in the device's default language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, context.getResources().getConfiguration().getLocales().get(0));
        // An ID that TimeZone cannot resolve falls back to GMT instead of failing, so a bad zone
        // shows GMT times.
        format.setTimeZone(TimeZone.getTimeZone(timezoneId));
        return format.format(new Date(millis));
    }
}
