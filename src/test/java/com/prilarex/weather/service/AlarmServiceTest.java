/*
 * Robolectric tests of AlarmService, which handles an intent carrying HOUR_OF_DAY and posts
 * notification id 1100. A stale cache must make it fetch from the local server, and a fresh cache
 * must be shown in the chosen unit. Only the current hour notifies, and only once until
 * DAILY_NOTIFICATION_FLAG is removed; with no address nothing shows. setUp pins the default time
 * zone so that now falls at minute 2 of a local hour.
 */
package com.prilarex.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.prilarex.weather.Host;
import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.models.weather.WeatherEntity;
import com.prilarex.weather.utils.WeatherUtils;
import com.sun.net.httpserver.HttpServer;
import com.utility.UtilsLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    private final Context context = Host.context();
    private final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Address paris = Host.address("Paris, France", 48.8566, 2.3522);
    private HttpServer server;
    /**
     * This is the local hour of now in the pinned zone, passed as the alarm's HOUR_OF_DAY.
     */
    private int hour;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        // A default zone whose offset puts now at minute 2 of its hour.
        long now = System.currentTimeMillis();
        // now / 60000 % 60 is the UTC minute of the hour, so the offset is (2 − that minute)
        // minutes. For example, at minute 37 the offset is −35 minutes and local time reads minute
        // 2. The offset always lies between −57 and +2 minutes.
        TimeZone.setDefault(new SimpleTimeZone((int) (2 - now / 60000 % 60) * 60000, "minute2"));
        // The hour is read after the zone is set.
        hour = Integer.parseInt(UtilsLib.getDateTime(now, "HH"));
        Host.saveAddresses(paris);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Null restores the JVM's original default zone for later tests.
        TimeZone.setDefault(null);
    }

    private Notification alarm(int hourOfDay) {
        // onHandleIntent is called directly, so the intent is handled on the test thread; a
        // network fetch it starts may finish later.
        Robolectric.buildService(AlarmService.class).create().get()
                .onHandleIntent(new Intent(context, AlarmService.class).putExtra("HOUR_OF_DAY", hourOfDay));
        // Returns null when nothing with id 1100 is posted.
        return shadowOf(notificationManager).getNotification(1100);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void notifiesWeatherFetchedFromTheServerWhenTheCacheIsStale() throws Exception {
        // A cache stamped 16 minutes ago counts as stale, so the alarm must fetch.
        Host.cacheWeather(paris, "Fog", 50, System.currentTimeMillis() - 16 * 60 * 1000);
        alarm(hour);
        String id = ApplicationModules.getAddressId(paris);
        // Polls until the stored entry was updated within the last minute, which means the fetched
        // data has been saved.
        Host.waitFor(() -> ApplicationModules.getInstance().getWeatherData(context, id).getUpdatedTime() > System.currentTimeMillis() - 60000);
        WeatherEntity fetched = ApplicationModules.getInstance().getWeatherData(context, id);
        assertTrue(System.currentTimeMillis() - fetched.getUpdatedTime() < 60000);
        Notification notification = shadowOf(notificationManager).getNotification(1100);
        assertEquals("Paris, France", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The stored Fahrenheit temperature is converted and rounded; for example, 68 gives 20°C.
        assertEquals(Math.round(WeatherUtils.toCelsius(fetched.getCurrently().getTemperature())) + "\u00b0C ("
                + fetched.getCurrently().getSummary() + ")", text(notification));
    }

    @Test
    public void usesAFreshCacheInTheUnitSetAndNotifiesOncePerHour() {
        Host.cacheWeather(paris, "Fog", 50, System.currentTimeMillis());
        // An alarm for a different hour posts nothing.
        assertNull(alarm(hour + 1));
        assertEquals("10\u00b0C (Fog)", text(alarm(hour)));
        notificationManager.cancelAll();
        // After cancelAll, the same hour posts nothing again, so it notifies once per hour.
        assertNull(alarm(hour));

        // Removing the flag allows another notification this hour, and "true" switches the unit to
        // Fahrenheit.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("com.prilarex.weather.DAILY_NOTIFICATION_FLAG")
                .putString("KEY_TEMPERATURE", "true").commit();
        assertEquals("50\u00b0F (Fog)", text(alarm(hour)));
    }

    @Test
    public void cancelsTheNotificationWithoutAnAddress() {
        Host.cacheWeather(paris, "Fog", 50, System.currentTimeMillis());
        alarm(hour);
        Host.saveAddresses();
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("com.prilarex.weather.DAILY_NOTIFICATION_FLAG").commit();
        // With the address list emptied and the flag cleared, id 1100 is absent even though the
        // earlier alarm had posted it.
        assertNull(alarm(hour));
    }
}
