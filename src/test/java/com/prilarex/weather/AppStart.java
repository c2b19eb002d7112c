/*
 * Drives the app from boot to its first screen under Robolectric and prints what the user would
 * see. It starts a local HTTP server and seeds settings and a saved Tokyo address. It places one
 * widget, sends the boot broadcast, feeds a location fix to LocationService and fires the
 * scheduled alarm. Between steps it runs pending main-looper work and started services, and it
 * waits for notifications, a second address and cached weather. Finally it prints the visible text
 * of the main activity, the notifications and the widget.
 */
package com.prilarex.weather;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.service.LocationService;
import com.prilarex.weather.utils.WeatherUtils;
import com.prilarex.weather.widgets.WeatherWidgetProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, Robolectric (not a test): the device boots, Google Play services
 * delivers a fix near Paris, the user opens the app; prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer server = Host.startServer();
        Context context = Host.context();
        // commit writes synchronously, so the settings are in place before the boot broadcast
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("KEY_CURRENT_LOCATION", true)
                .putBoolean("KEY_NOTIFICATION_ONGOING", true).putBoolean("KEY_NOTIFICATION", true).commit();
        // One saved address before the fix, so the wait below for more than one address detects
        // the looked-up address.
        Host.saveAddresses(Host.address("Tokyo, Japan", 35.6762, 139.6503));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WeatherWidgetProvider.class, R.layout.widget_weather);

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the boot broadcast and the work it posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // get throws if LocationService was not started by the boot.
        LocationService locationService = (LocationService) Host.runStartedServices().stream()
                .filter(service -> service instanceof LocationService).findFirst().get();
        Host.waitFor(() -> notifications(context).length > 0);
        // Google Play services delivers a fix near Paris; the address is looked up for it.
        Location fix = new Location("fused");
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        locationService.onLocationChanged(fix);
        Host.runStartedServices();
        // Passes once the address for the fix has been added next to Tokyo.
        Host.waitFor(() -> ApplicationModules.getAddressList(context).size() > 1);
        // The ongoing notification's alarm fires, as AlarmManager would, and the weather is fetched.
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Host.runStartedServices();
        // Passes once at least one weather entry is cached.
        Host.waitFor(() -> ApplicationModules.getWeatherCache(context).getAll().size() > 0);
        WeatherUtils.updateAllWidgets(context);
        // Delivers the widget update broadcast so WeatherWidgetProvider renders with the cached
        // weather.
        shadowOf(Looper.getMainLooper()).idle();

        // setup takes the activity through create, start and resume, so its views are laid out and
        // filled.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== Main screen ==");
        print(main.findViewById(android.R.id.content));
        System.out.println("== Notifications ==");
        for (StatusBarNotification n : notifications(context)) {
            System.out.println(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("== Widget ==");
        print(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId));
        // Stops the server with no delay for pending exchanges.
        server.stop(0);
    }

    private static StatusBarNotification[] notifications(Context context) {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    private static void print(View view) {
        // Skips invisible views together with their children, so hidden widget sections print
        // nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews too, so their labels print. Traversal is depth-first in child
        // order.
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
