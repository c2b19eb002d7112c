/*
 * Renders each weather widget from stored state. The address name comes from WidgetStateStore and
 * is resolved through ApplicationModules; with no matching address an empty view is shown. Cached
 * weather for that address fills the temperature, summary, wind, icon and background. Refresh and
 * navigation buttons, detail sections and the two list adapters are set before the views are
 * pushed, and the lists are then told to reload. The first widget added starts WidgetService and
 * the last one removed stops it.
 */
package com.prilarex.weather.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.prilarex.weather.R;
import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.models.weather.Currently;
import com.prilarex.weather.models.weather.WeatherEntity;
import com.prilarex.weather.service.WidgetService;
import com.prilarex.weather.utils.WeatherUtils;
import com.prilarex.weather.widgets.base.BaseWidgetProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The two-row weather widget: its address with the cached weather, the clock and date in the
 * address's zone, and the hourly and daily lists as its size allows.
 */
public class WeatherWidgetProvider extends BaseWidgetProvider {

    /**
     * Runs when the first widget of this provider is placed.
     */
    @Override
    public void onEnabled(Context context) {
        WidgetService.start(context, new Intent());
    }

    /**
     * Runs when the last widget of this provider is removed.
     */
    @Override
    public void onDisabled(Context context) {
        context.stopService(new Intent(context, WidgetService.class));
    }

    @Override
    public void renderWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The stored name falls back to the first address. A null result means there are no
        // addresses, or the stored name matches none of them.
        Address address = ApplicationModules.getAddressByName(context, WidgetStateStore.getWidgetAddress(context, appWidgetId));
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyView(context, appWidgetId));
            return;
        }
        // Weather may be null before a fetch has cached it. The clock, date and layout below still
        // render, only without weather values.
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        views.setTextViewText(R.id.tv_widget_address, address.getFormatted_address());

        // The current-location address uses the device's zone, since the device is there. Other
        // addresses use the zone from their weather data.
        String timezoneId = weather == null || address.isCurrentAddress ? TimeZone.getDefault().getID() : weather.getTimezone();
        SimpleDateFormat clock = new SimpleDateFormat(timeFormat.equals("12h") ? "hh:mm a" : "HH:mm", Locale.getDefault());
        // SimpleTimeZone makes a fixed-offset zone with no daylight-saving rules, with the raw
        // offset from getTimezoneOffset and named by timezoneId.
        clock.setTimeZone(weather == null ? TimeZone.getDefault() : new SimpleTimeZone(getTimezoneOffset(address, weather), timezoneId));
        views.setTextViewText(R.id.tv_widget_hour, clock.format(new Date()));
        views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, timezoneId));

        // Without weather an empty icon name is passed on to getBackgroundRes.
        views.setInt(R.id.rl_widget, "setBackgroundResource", getBackgroundRes(context, weather == null ? "" : weather.getCurrently().getIcon()));
        if (weather != null) {
            Currently currently = weather.getCurrently();
            // Weather data is in °F, so it is converted unless the unit is "F". Example: 50°F
            // gives 10, shown as "10°C".
            double temperature = temperatureUnit.equals("F") ? currently.getTemperature() : WeatherUtils.toCelsius(currently.getTemperature());
            views.setTextViewText(R.id.tv_widget_temperature, Math.round(temperature) + "\u00b0" + temperatureUnit);
            views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(currently.getSummary(), context));
            views.setTextViewText(R.id.tv_widget_wind, formatWindSpeed(context, currently.getWindSpeed()));
            views.setImageViewResource(R.id.iv_widget_icon, getWeatherIcon(currently.getSummary(), currently.getIcon()));
        }

        boolean refreshing = WidgetStateStore.isWidgetRefreshing(appWidgetId);
        // While refreshing, the animated image replaces the refresh button. The two are never
        // visible together.
        views.setViewVisibility(R.id.iv_refresh_widget, refreshing ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.iv_refresh_widget_animation, refreshing ? View.VISIBLE : View.GONE);
        // Next and previous arrows only appear when there is more than one address to move
        // between.
        views.setViewVisibility(R.id.iv_next_widget, addressCount > 1 ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, addressCount > 1 ? View.VISIBLE : View.GONE);
        // Summary and wind show from the lowest size check, the hourly list with the large layout
        // and the daily list from the tallest.
        views.setViewVisibility(R.id.ll_widget_details, isLargeEnough(context) ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_hourly_list, WidgetStateStore.isLargeLayout(context) ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_daily_list, isTallEnough(context) ? View.VISIBLE : View.GONE);

        // Click actions and list adapters are bound before updateAppWidget, so they are part of
        // the views that get pushed.
        bindActions(context, views, appWidgetId, address);
        bindListAdapters(context, views, appWidgetId);
        applyBackgroundAlpha(context, views, appWidgetId, 0.3F);
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Runs after the update, so each list's RowFactory reloads its data in onDataSetChanged.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }

    @Override
    public int getLayoutId(Context context) {
        return R.layout.widget_weather;
    }

    @Override
    public int getRowCount() {
        // Row count of this layout, two.
        return 2;
    }

    @Override
    public Class getWidgetClass() {
        return WeatherWidgetProvider.class;
    }
}
