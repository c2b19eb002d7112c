/*
 * Robolectric tests of the ongoing notification with id 1200. The AlarmOngoingNotification
 * receiver posts it only when KEY_NOTIFICATION_ONGOING is on, using weather fetched from the local
 * server. A REFRESH_ONGOING_NOTIFICATION broadcast posts it again from the cache. A server is
 * started before each test and stopped after it, and Paris is the saved address.
 */
package com.prilarex.weather.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.prilarex.weather.Host;
import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.models.weather.Currently;
import com.prilarex.weather.utils.WeatherUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OngoingNotificationTest {
    private final Context context = Host.context();
    private final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Address paris = Host.address("Paris, France", 48.8566, 2.3522);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        Host.saveAddresses(paris);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Sends the broadcast, idles the main looper so receivers run, and then runs any services they
     * started.
     */
    private void deliver(Intent intent) throws Exception {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Host.runStartedServices();
    }

    private String ongoing() {
        Notification notification = shadowOf(notificationManager).getNotification(1200);
        // Returns "title: text", or null while nothing with id 1200 is posted.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void alarmShowsTheWeatherOfTheAddressFromTheServer() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("KEY_NOTIFICATION_ONGOING", true).commit();
        deliver(new Intent(context, AlarmOngoingNotification.class));
        // The fetch finishes off the main thread, so the test polls until the notification
        // appears.
        Host.waitFor(() -> ongoing() != null);
        // The expected text is built from what the fetch stored, so the test does not depend on
        // the values the server sends.
        Currently fetched = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(paris)).getCurrently();
        assertEquals("Paris, France: " + WeatherUtils.formatTemperature(context, fetched.getTemperature()) + " ("
                + fetched.getSummary() + ")", ongoing());
    }

    @Test
    public void alarmPostsNothingWithTheSettingOff() throws Exception {
        deliver(new Intent(context, AlarmOngoingNotification.class));
        assertNull(ongoing());
    }

    @Test
    public void clockRefreshPostsTheWeatherAsItNowStands() throws Exception {
        Host.cacheWeather(paris, "Fog", 50, System.currentTimeMillis());
        deliver(new Intent("REFRESH_ONGOING_NOTIFICATION"));
        // Cached 50°F shows as 10°C. After 68°F is cached, the next refresh must show 20°C, so
        // each refresh reads the cache again.
        assertEquals("Paris, France: 10\u00b0C (Fog)", ongoing());
        Host.cacheWeather(paris, "Clear", 68, System.currentTimeMillis());
        deliver(new Intent("REFRESH_ONGOING_NOTIFICATION"));
        assertEquals("Paris, France: 20\u00b0C (Clear)", ongoing());
    }
}
