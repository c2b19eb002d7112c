/*
 * Robolectric tests that drive the weather widget through the shadow AppWidgetManager and read
 * back the views it renders. setUp starts a local HTTP server, saves Paris and Tokyo with cached
 * weather and creates the one widget whose id every helper uses. Each test acts by a tap, a
 * broadcast, a preference change or a service, then idles the main looper so queued broadcasts and
 * updates run before the view is read. PartialUpdates applies partial updates onto that same view.
 */
package com.prilarex.weather.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.prilarex.weather.Host;
import com.prilarex.weather.MainActivity;
import com.prilarex.weather.R;
import com.prilarex.weather.activities.SettingActivity;
import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.service.WidgetService;
import com.prilarex.weather.utils.WeatherUtils;
import com.prilarex.weather.widgets.hourly.WidgetDailyService;
import com.prilarex.weather.widgets.hourly.WidgetHourlyService;
import com.sun.net.httpserver.HttpServer;
import com.utility.UtilsLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.PartialUpdates.class)
public class WidgetTest {
    private final Context context = Host.context();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    /**
     * These coordinates match the Paris and Tokyo rows of the StandInServer place table, so a
     * geocode of either point lands on that place.
     */
    private final Address paris = Host.address("Paris, France", 48.8566, 2.3522);
    private final Address tokyo = Host.address("Tokyo, Japan", 35.6762, 139.6503);
    private HttpServer server;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        // UtilsLib.getDateTime formats in the default zone, so fixing it to UTC keeps the expected
        // date and hour strings the same on any machine; null in tearDown restores the zone the
        // JVM started with.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = Host.startServer();
        Host.saveAddresses(paris, tokyo);
        // The cached 50 (°F) is where the expected 10°C and 50°F come from: (50 − 32) × 5 / 9 =
        // 10.
        Host.cacheWeather(paris, "Fog", 50, System.currentTimeMillis());
        Host.cacheWeather(tokyo, "Humid", 86, System.currentTimeMillis());
        widgetId = widgets.createWidget(WeatherWidgetProvider.class, R.layout.widget_weather);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(null);
        server.stop(0);
    }

    /**
     * The view is looked up on every call, not kept, because a rotation rebuild replaces the
     * widget's view and an old reference would show stale text.
     */
    private View view(int id) {
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * performClick fires the pending intent the provider attached; idling then delivers what it
     * sent and the resulting update before the view is read.
     */
    private void tap(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Booleans are stored as booleans and any other value is cast to String, so an Integer throws
     * ClassCastException; all widgets are then rendered again so the view reflects the setting.
     */
    private void set(String key, Object value) {
        if (value instanceof Boolean) PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, (Boolean) value).commit();
        else PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, (String) value).commit();
        WeatherUtils.updateAllWidgets(context);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rendersTheAddressWeatherInTheUnitsSet() {
        assertEquals("Paris, France", text(R.id.tv_widget_address));
        assertEquals("10\u00b0C", text(R.id.tv_widget_temperature));
        assertEquals("Fog", text(R.id.tv_widget_summary));
        // 16 km/h in the default unit is 16 / 3.6 ≈ 4.4 m/s, which shows as 4 once WIND_SPEED_UNIT
        // is Ms.
        assertEquals("16 km/h", text(R.id.tv_widget_wind));
        assertEquals(UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, d MMMM yyyy"), text(R.id.tv_widget_date));
        assertEquals(UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"), text(R.id.tv_widget_hour));

        // The clock format is switched before the set() calls because each of them re-renders, so
        // the last render already turns the hour from hh:mm a into HH:mm.
        ShadowSettings.set24HourTimeFormat(true);
        set("KEY_TEMPERATURE", "true");
        set("WIND_SPEED_UNIT", "Ms");
        assertEquals("50\u00b0F", text(R.id.tv_widget_temperature));
        assertEquals("4 m/s", text(R.id.tv_widget_wind));
        assertEquals(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"), text(R.id.tv_widget_hour));

        // Called with no addresses; the set() after it serves to render again, and that render
        // shows the not-found text.
        Host.saveAddresses();
        set("KEY_DARK_BACKGROUND_ENABLE", true);
        assertEquals("Location not found", text(R.id.tv_location_not_found));
    }

    @Test
    public void optionsChangedStoresTheHeightAndShowsWhatFits() {
        assertEquals(View.GONE, view(R.id.ll_widget_details).getVisibility());
        assertEquals(View.GONE, view(R.id.widget_hourly_list).getVisibility());
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 230);
        // setClass sends the broadcast straight to the provider, which stores the 230 dp maximum
        // height and picks the large layout, showing details and the hourly list but not the daily
        // one.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(context, WeatherWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(230, PreferenceManager.getDefaultSharedPreferences(context).getInt("APPWIDGET_MAX_HEIGHT_TWO_ROW", 0));
        assertEquals(true, WidgetStateStore.isLargeLayout(context));
        assertEquals(View.VISIBLE, view(R.id.ll_widget_details).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.widget_hourly_list).getVisibility());
        assertEquals(View.GONE, view(R.id.widget_daily_list).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheAddressesWrappingAround() {
        // Two addresses wrap around: next from Paris gives Tokyo, next again wraps to Paris, and
        // previous from Paris wraps back to Tokyo.
        tap(R.id.iv_next_widget);
        assertEquals("Tokyo, Japan", text(R.id.tv_widget_address));
        tap(R.id.iv_next_widget);
        assertEquals("Paris, France", text(R.id.tv_widget_address));
        tap(R.id.iv_previous_widget);
        assertEquals("Tokyo, Japan", text(R.id.tv_widget_address));
    }

    /** The launcher's part in a partial update: the views' actions applied over the widget's view. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // reapply runs only the actions carried in views over the existing view, so whatever
            // the partial update leaves out keeps its earlier value.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    @Test
    public void refreshShowsItsStateAndThenTheFetchedWeather() throws Exception {
        tap(R.id.iv_refresh_widget);
        assertEquals(View.VISIBLE, view(R.id.iv_refresh_widget_animation).getVisibility());
        // A rebuild as after a rotation must still show the address, not only the refresh state
        // the tap changed.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        assertEquals("Paris, France", text(R.id.tv_widget_address));
        Host.runStartedServices();
        Host.waitFor(() -> view(R.id.iv_refresh_widget).getVisibility() == View.VISIBLE);
        // The expected text comes from the stored weather because the fetched value isn't known in
        // advance; Math.round gives the whole degrees shown, e.g. 21.6 becomes 22°C.
        double fetched = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(paris)).getCurrently().getTemperature();
        assertEquals(Math.round(WeatherUtils.toCelsius(fetched)) + "\u00b0C", text(R.id.tv_widget_temperature));
        assertEquals(View.GONE, view(R.id.iv_refresh_widget_animation).getVisibility());
    }

    private String row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        return ((TextView) factory.getViewAt(position).apply(context, null).findViewById(R.id.tv_row_temperature)).getText().toString();
    }

    @Test
    public void listsShowCachedRowsAndARowTapShowsTheNextRows() {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory hourly = Robolectric.buildService(WidgetHourlyService.class).create().get().onGetViewFactory(intent);
        RemoteViewsService.RemoteViewsFactory daily = Robolectric.buildService(WidgetDailyService.class).create().get().onGetViewFactory(intent);
        // A factory's getCount and getViewAt serve what its last onDataSetChanged loaded, hence a
        // load before reading and another after the broadcast.
        hourly.onDataSetChanged();
        daily.onDataSetChanged();
        assertEquals(6, hourly.getCount());
        assertEquals("0\u00b0C", row(hourly, 0));
        assertEquals("10\u00b0C / 5\u00b0C", row(daily, 0));

        // The hourly-next action moves only the hourly list: after reloading it has 2 rows
        // starting at 3°C, while the daily first row stays 10°C / 5°C.
        context.sendBroadcast(new Intent(context, WeatherWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra("com.prilarex.weatherWIDGET_ACTION", "com.prilarex.weather.WIDGET_HOURLY_NEXT"));
        shadowOf(Looper.getMainLooper()).idle();
        hourly.onDataSetChanged();
        daily.onDataSetChanged();
        assertEquals(2, hourly.getCount());
        assertEquals("3\u00b0C", row(hourly, 0));
        assertEquals("10\u00b0C / 5\u00b0C", row(daily, 0));
    }

    private Intent nextActivity() {
        // Removes and returns the oldest started activity intent, or null if there is none, so
        // each tap below must start exactly one activity for the later checks to line up.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void shortcutsOpenTheCalendarAlarmsSettingsAndMainScreen() {
        tap(R.id.tv_widget_date);
        // The calendar shortcut carries its category on the intent's selector, not on the intent
        // itself.
        assertEquals(Intent.CATEGORY_APP_CALENDAR, nextActivity().getSelector().getCategories().iterator().next());
        tap(R.id.tv_widget_hour);
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, nextActivity().getAction());
        set("KEY_ALARM_SHORTCUT", false);
        tap(R.id.tv_widget_hour);
        assertEquals("Paris, France", nextActivity().getStringExtra("KEY_LOCATION_WIDGET"));

        tap(R.id.rl_widget);
        Intent settings = nextActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("Paris, France", settings.getStringExtra("KEY_LOCATION_WIDGET"));
        tap(R.id.iv_widget_setting);
        Intent main = nextActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("OPEN_WIDGET_SETTINGS", main.getStringExtra("OPEN_WIDGET_SETTINGS"));
        set("KEY_WIDGET_SETTING_ICON", false);
        assertEquals(View.GONE, view(R.id.iv_widget_setting).getVisibility());
    }

    @Test
    public void timeTickWhileTheServiceRunsRendersTheWidgetsAgain() throws Exception {
        // create() runs onCreate only, with no start command; the TIME_TICK below is still
        // expected to re-render the widgets.
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class).create();
        // Replacing the cache changes nothing on screen until a re-render, which then shows (68 −
        // 32) × 5 / 9 = 20°C.
        Host.cacheWeather(paris, "Clear", 68, System.currentTimeMillis());
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Host.waitFor(() -> text(R.id.tv_widget_temperature).equals("20\u00b0C"));
        assertEquals("Clear", text(R.id.tv_widget_summary));
        service.destroy();
    }
}
