/*
 * Supplies rows for a widget's forecast list. Each factory resolves the widget's address and reads
 * its cached weather. It shows a page of six rows, formatting each row's time in the weather's
 * zone. Tapped widgets, marked in WidgetStateStore, page forward. WidgetDailyService overrides the
 * four protected hooks to reuse this paging for days.
 */
package com.prilarex.weather.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.prilarex.weather.R;
import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.models.weather.Currently;
import com.prilarex.weather.models.weather.WeatherEntity;
import com.prilarex.weather.utils.WeatherUtils;
import com.prilarex.weather.widgets.WidgetStateStore;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * The widget's hourly list: rows of hour, icon and temperature from the cached weather of the
 * widget's address. A row tap (WIDGET_HOURLY_NEXT) shows the next rows, wrapping to the first.
 */
public class WidgetHourlyService extends RemoteViewsService {
    /**
     * Rows per page, which is also the paging step.
     */
    private static final int ROWS = 6;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing widget id extra gives 0.
        return new RowFactory(getApplicationContext(), intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    protected List<Currently> getRows(WeatherEntity weather) {
        return weather.getHourly() == null ? Collections.emptyList() : weather.getHourly().data;
    }

    protected Set<String> getNextWidgetIds() {
        return WidgetStateStore.hourlyNextWidgetIds;
    }

    protected String getTimePattern(Context context) {
        return WeatherUtils.is12HourFormat(context) ? "h a" : "HH:mm";
    }

    protected String getTemperature(Context context, Currently row) {
        return WeatherUtils.formatTemperature(context, row.getTemperature());
    }

    private class RowFactory implements RemoteViewsFactory {
        private final Context context;
        private final int appWidgetId;
        /**
         * start persists across onDataSetChanged calls for this factory, which is how paging
         * remembers its page.
         */
        private List<Currently> rows = Collections.emptyList();
        private int start;
        private TimeZone timeZone = TimeZone.getDefault();

        RowFactory(Context context, int appWidgetId) {
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // Same address resolution as WeatherWidgetProvider.renderWidget, so the list matches
            // the widget's header.
            Address address = ApplicationModules.getAddressByName(context, WidgetStateStore.getWidgetAddress(context, appWidgetId));
            WeatherEntity weather = address == null ? null
                    : ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
            List<Currently> all = weather == null ? Collections.emptyList() : getRows(weather);
            // remove is true only when the id was marked, so one tap advances one page and uses up
            // the mark.
            if (getNextWidgetIds().remove(String.valueOf(appWidgetId))) start += ROWS;
            // Wraps to the first page. Example: 48 hourly rows with start 42, after a tap start is
            // 48, which is at least 48, so it resets to 0. It also resets when the data shrinks or
            // is empty.
            if (start >= all.size()) start = 0;
            // min keeps the last page partial. Example: 20 rows with start 18 shows rows 18 and
            // 19.
            rows = all.subList(start, Math.min(all.size(), start + ROWS));
            // An unknown zone ID gives GMT.
            timeZone = weather == null ? TimeZone.getDefault() : TimeZone.getTimeZone(weather.getTimezone());
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        /** Row times are in seconds, shown in the weather's time zone. */
        @Override
        public RemoteViews getViewAt(int position) {
            Currently row = rows.get(position);
            SimpleDateFormat format = new SimpleDateFormat(getTimePattern(context), Locale.getDefault());
            format.setTimeZone(timeZone);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.item_widget_row);
            views.setTextViewText(R.id.tv_row_time, format.format(new Date(row.getTime() * 1000)));
            views.setImageViewResource(R.id.iv_row_icon, WeatherUtils.getWeatherIconRes(row.getIcon()));
            views.setTextViewText(R.id.tv_row_temperature, getTemperature(context, row));
            // An empty fill-in intent makes the row clickable, so a tap fires the list's pending
            // intent template unchanged.
            views.setOnClickFillInIntent(R.id.ll_widget_row, new Intent());
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the widget host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The id is the row's position in the full list, not in the page.
            return start + position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
