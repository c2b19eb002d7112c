/*
 * showNotification and refreshNotification both start the service. onStartCommand takes the first
 * address and posts from the cache at once if an entry exists. When the cache is missing or at
 * least 15 minutes old and a network is available, it also asks WeatherRequest. onWeatherResult
 * stamps the answer, saves it under its tag and posts again. Every post uses one notification id,
 * so a newer post replaces the older one. The address field links onStartCommand to the later
 * asynchronous result.
 */
package com.prilarex.weather.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.prilarex.weather.MainActivity;
import com.prilarex.weather.R;
import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.models.Location.Location;
import com.prilarex.weather.models.weather.Currently;
import com.prilarex.weather.models.weather.WeatherEntity;
import com.prilarex.weather.network.AddressCallback;
import com.prilarex.weather.network.AddressRequestType;
import com.prilarex.weather.network.WeatherRequest;
import com.prilarex.weather.utils.WeatherUtils;

import java.util.List;

/**
 * Posts the ongoing weather notification for the current address, from the cache while it is
 * younger than 15 minutes, else from the weather server.
 */
public class NotificationService extends Service implements AddressCallback {
    /**
     * A fixed id, so each notify replaces the one notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1200;
    private static final String CHANNEL_ID = "weather_ongoing_notification";
    private Address address;

    public static void showNotification(Context context, Intent intent) {
        // setClass keeps the caller's extras while pointing the intent at this service.
        context.startService(intent.setClass(context, NotificationService.class));
    }

    public static void refreshNotification(Context context, Intent intent) {
        // Currently identical to showNotification.
        showNotification(context, intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<Address> addresses = ApplicationModules.getAddressList(this);
        // With no address nothing is posted, and any earlier notification stays as it was.
        if (addresses.isEmpty()) return START_NOT_STICKY;
        address = addresses.get(0);
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
        // Cached data is shown first, even if stale, so the notification appears before any
        // network reply.
        if (weather != null) postNotification(weather);
        // The limit is 15 * 60 * 1000 = 900000 ms: data fetched 14 minutes ago is only shown,
        // while data fetched 15 minutes ago is shown and fetched again.
        if ((weather == null || System.currentTimeMillis() - weather.getUpdatedTime() >= 15 * 60 * 1000)
                && WeatherUtils.isNetworkAvailable(this)) {
            Location location = address.getGeometry().getLocation();
            new WeatherRequest(AddressRequestType.NOTIFI_WEATHER, this).fetchWeather(location.getLat(), location.getLng(), 0L);
        }
        // Not restarted after being killed; the next refresh comes from the next start.
        return START_NOT_STICKY;
    }

    @Override
    public void onWeatherResult(AddressRequestType typeId, String dataJson, String tag) {
        WeatherEntity weather = WeatherUtils.parseWeatherEntity(dataJson);
        // An answer that cannot be parsed leaves the cache and the notification as they were.
        if (weather == null) return;
        weather.setUpdatedTime(System.currentTimeMillis());
        // The name comes from the address that onStartCommand chose last.
        weather.setAddressFormatted(address.getFormatted_address());
        // The tag is the "lat,lng" id of the requested place, the same key getWeatherData reads.
        ApplicationModules.getInstance().saveWeatherData(this, tag, weather);
        postNotification(weather);
    }

    private void postNotification(WeatherEntity weather) {
        Currently currently = weather.getCurrently();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves it as it is, so doing this on every
            // post is harmless; IMPORTANCE_LOW posts without sound.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.txt_notification_ongoing), NotificationManager.IMPORTANCE_LOW));
        }
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses a
        // MainActivity that is already in the task.
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(address.getFormatted_address())
                .setContentText(WeatherUtils.formatWeather(this, currently))
                .setSmallIcon(WeatherUtils.getIconResource(currently.getSummary(), currently.getIcon(), true))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
        // Under NOTIFICATION_ID, so a fresh result replaces the cached one shown earlier.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
