/*
 * Helper methods shared by the services, widgets and notifications. Temperatures and speeds arrive
 * in °F and mph and are converted here for display. Summaries are mapped to string resources, and
 * icon names to drawables. It reads settings through PreferenceHelper and checks the network and
 * screen. Widget redraws all go through one explicit update broadcast to WeatherWidgetProvider.
 */
package com.prilarex.weather.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.text.format.DateFormat;

import com.google.gson.Gson;
import com.prilarex.weather.R;
import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.database.PreferenceHelper;
import com.prilarex.weather.models.weather.Currently;
import com.prilarex.weather.models.weather.WeatherEntity;
import com.prilarex.weather.service.LockScreenService;
import com.prilarex.weather.widgets.WeatherWidgetProvider;

import java.util.Locale;

/**
 * Unit conversions (the weather data is in °F and mph), settings and device checks, and the calls
 * that update the widgets.
 */
public class WeatherUtils {

    public static double toCelsius(double fahrenheit) {
        // Example: 68°F gives (68 - 32) * 5 / 9 = 20°C.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double toKmh(double mph) {
        // 1.609344 is the exact number of kilometres in a mile, so 10 mph gives 16.09 km/h.
        return mph * 1.609344;
    }

    public static double toMs(double mph) {
        // 0.44704 m/s per mph, so 10 mph gives 4.47 m/s.
        return mph * 0.44704;
    }

    public static double toKnot(double mph) {
        return mph * 0.868976;
    }

    public static double toFts(double mph) {
        // 5280 feet per mile divided by 3600 seconds per hour, so 30 mph gives 44 ft/s.
        return mph * 5280 / 3600;
    }

    /** KEY_TEMPERATURE holds the string "true" for °F. */
    public static boolean isFahrenheit(Context context) {
        // Boolean.parseBoolean is false for null or any text but "true" (case ignored), so a
        // missing setting means Celsius.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", context));
    }

    /** "N°C", or "N°F" by the unit setting, from a temperature in °F. */
    public static String formatTemperature(Context context, double fahrenheit) {
        // Math.round rounds half up. Example: 72.6°F gives 22.56°C, shown as "23°C".
        return isFahrenheit(context) ? Math.round(fahrenheit) + "\u00b0F" : Math.round(toCelsius(fahrenheit)) + "\u00b0C";
    }

    /** "N°C (Summary)", or °F by the unit setting. */
    public static String formatWeather(Context context, Currently currently) {
        return formatTemperature(context, currently.getTemperature()) + " (" + translateSummary(currently.getSummary(), context) + ")";
    }

    /**
     * The summary's string resource where one exists ("Partly Cloudy" is R.string.partly_cloudy),
     * else the summary as given.
     */
    public static String translateSummary(String summary, Context context) {
        if (summary == null) return "";
        // The summary is lowercased with Locale.US so the result does not depend on the device
        // language, then each run of non-letters becomes one underscore. "Partly Cloudy" gives
        // "partly_cloudy".
        int id = context.getResources().getIdentifier(summary.toLowerCase(Locale.US).replaceAll("[^a-z]+", "_"),
                "string", context.getPackageName());
        // getIdentifier returns 0 when no such string resource exists.
        return id == 0 ? summary : context.getString(id);
    }

    /** With checkHumidity, a summary containing "Humid" gives the humidity icon. */
    public static int getIconResource(String summary, String icon, boolean checkHumidity) {
        // contains is case-sensitive, so "humid" in lower case does not select the humidity icon.
        if (checkHumidity && summary != null && summary.contains("Humid")) return R.drawable.humidity;
        return getWeatherIconRes(icon);
    }

    public static int getWeatherIconRes(String icon) {
        if (icon == null) return R.drawable.ic_cloudy;
        if (icon.startsWith("clear")) return R.drawable.ic_clear;
        if (icon.equals("rain")) return R.drawable.ic_rain;
        // Snow and sleet share the snow icon here, while getBackgroundRes in IconMapper gives them
        // the rain background.
        if (icon.equals("snow") || icon.equals("sleet")) return R.drawable.ic_snow;
        return R.drawable.ic_cloudy;
    }

    /** Null when the JSON is not weather data. */
    public static WeatherEntity parseWeatherEntity(String json) {
        try {
            WeatherEntity weatherEntity = new Gson().fromJson(json, WeatherEntity.class);
            // Gson returns null for empty input, and JSON without a currently block also counts as
            // not weather data.
            return weatherEntity == null || weatherEntity.getCurrently() == null ? null : weatherEntity;
        } catch (Exception e) {
            return null;
        }
    }

    public static void clearWeatherCache(Context context) {
        // Removes every entry of the weather cache, not only one address's.
        ApplicationModules.getWeatherCache(context).edit().clear().apply();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /** Widgets are rendered only while the screen is on. */
    public static boolean isWidgetUpdateAllowed(Context context) {
        return isScreenOn(context);
    }

    public static boolean is12HourFormat(Context context) {
        return !DateFormat.is24HourFormat(context);
    }

    public static boolean isFullAddressEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_FULL_ADDRESS", context);
    }

    public static boolean isNotificationEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context);
    }

    public static void disableLockScreen(Context context) {
        context.stopService(new Intent(context, LockScreenService.class));
    }

    public static void updateAllWidgets(Context context) {
        // Only widgets of WeatherWidgetProvider are collected. With none placed, the array is
        // empty and the broadcast still goes out.
        int[] ids = AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(new ComponentName(context, WeatherWidgetProvider.class));
        updateWidgets(context, ids);
    }

    public static void updateWidget(Context context, int appWidgetId) {
        updateWidgets(context, new int[]{appWidgetId});
    }

    /**
     * Sends the update broadcast, so the provider renders on the main thread as for the system.
     * Both go through the application context, as a wrapped one may not reach the widget host.
     */
    private static void updateWidgets(Context context, int[] appWidgetIds) {
        // The explicit component means only WeatherWidgetProvider receives this broadcast.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, WeatherWidgetProvider.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.getApplicationContext().sendBroadcast(intent);
    }

    public static void openCalendar(Context context) {
        startActivity(context, Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR));
    }

    public static void openAlarm(Context context) {
        startActivity(context, new Intent(AlarmClock.ACTION_SHOW_ALARMS));
    }

    private static void startActivity(Context context, Intent intent) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity, as it is when
            // a widget or service calls.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
