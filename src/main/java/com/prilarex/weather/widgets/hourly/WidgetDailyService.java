/*
 * Reuses the hourly list's factory for the daily forecast by overriding its hooks. It takes its
 * rows from the daily data, pages with its own set of tapped widgets, labels rows with short
 * weekday names and shows a high / low temperature pair.
 */
package com.prilarex.weather.widgets.hourly;

import android.content.Context;

import com.prilarex.weather.models.weather.Currently;
import com.prilarex.weather.models.weather.WeatherEntity;
import com.prilarex.weather.utils.WeatherUtils;
import com.prilarex.weather.widgets.WidgetStateStore;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The widget's daily list: rows of day, icon, high and low. A row tap (WIDGET_DAILY_NEXT) shows
 * the next rows.
 */
public class WidgetDailyService extends WidgetHourlyService {

    @Override
    protected List<Currently> getRows(WeatherEntity weather) {
        // Missing daily data gives an empty list, and the widget shows no rows.
        return weather.getDaily() == null ? Collections.emptyList() : weather.getDaily().data;
    }

    @Override
    protected Set<String> getNextWidgetIds() {
        // A separate set from the hourly one, so paging the daily list does not move the hourly
        // list.
        return WidgetStateStore.dailyNextWidgetIds;
    }

    @Override
    protected String getTimePattern(Context context) {
        // "EEE" gives a short weekday name in the default locale, such as "Mon".
        return "EEE";
    }

    @Override
    protected String getTemperature(Context context, Currently row) {
        // Example: a high of 75.2°F and a low of 59°F show as "24°C / 15°C" in Celsius.
        return WeatherUtils.formatTemperature(context, row.getTemperatureMax()) + " / "
                + WeatherUtils.formatTemperature(context, row.getTemperatureMin());
    }
}
