/*
 * Handles a scheduled daily-weather alarm. onHandleIntent accepts it only within the first five
 * minutes of the requested hour and only once per day and hour, recording that in a
 * shared-preference flag. loadWeatherAndNotify then picks an address (the saved current location
 * or the first saved address) and posts a notification from cached weather. It requests fresh data
 * when the cache is at least 15 minutes old. onWeatherResult posts again with the fetched data and
 * stores it. The address, weatherData and formattedAddress fields carry state between these steps.
 */
package com.prilarex.weather.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.prilarex.weather.MainActivity;
import com.prilarex.weather.R;
import com.prilarex.weather.network.WeatherRequest;
import com.prilarex.weather.network.AddressCallback;
import com.prilarex.weather.network.AddressRequestType;
import com.prilarex.weather.utils.ContextUtils;
import com.prilarex.weather.utils.WeatherUtils;
import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.database.PreferenceHelper;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.models.weather.Currently;
import com.prilarex.weather.models.weather.WeatherEntity;

import java.lang.reflect.Type;

public class AlarmService extends IntentService implements Response.ErrorListener, AddressCallback {
    /**
     * Replaced in loadWeatherAndNotify and read again in onWeatherResult to build the cache key.
     */
    private Address address = new Address();
    private WeatherEntity weatherData;
    private String formattedAddress, notificationFlag;
    /**
     * Channel id and importance used when the channel is created on Android O and later.
     */
    private static String notificationChannelId = "weather_daily_notification";
    private static int notificationImportance = NotificationManager.IMPORTANCE_HIGH;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextUtils.wrapContext(newBase));
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null || intent.getExtras() == null || !intent.getExtras().containsKey("HOUR_OF_DAY")) {
            return;
        }

        int hour_of_day = intent.getExtras().getInt("HOUR_OF_DAY");

        // The hour and minute come from the formatted current time; HH yields 0 to 23, matching
        // the range of HOUR_OF_DAY.
        int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
        int currentMinute = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));

        DebugLog.loge("hour: " + hour_of_day);
        DebugLog.loge("currentHour: " + currentHour);
        DebugLog.loge("currentMinutes: " + currentMinute);

        // Notify at most once per scheduled hour and day
        notificationFlag = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hour_of_day;
        // Example: with hour 7, an alarm at 7:03 passes and stores today's date plus " 7"; a
        // second one at 7:04 finds the same flag and does nothing, and one at 7:06 fails the
        // minute check.
        if (hour_of_day == currentHour && currentMinute <= 5
                && !SharedPreference.getString(this, "com.prilarex.weather.DAILY_NOTIFICATION_FLAG", "")
                .equals(notificationFlag)) {

            // The flag is saved before loading, so this hour counts as handled even if no
            // notification can be built.
            SharedPreference.setString(this, "com.prilarex.weather.DAILY_NOTIFICATION_FLAG", notificationFlag);

            loadWeatherAndNotify();
        }
    }

    private void showWeatherNotification() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Without weather data nothing is posted, so with an empty cache the notification appears
        // only once the fetch returns.
        if (weatherData != null) {
            Currently currentData = weatherData.getCurrently();
            String notificationText = Math.round(WeatherUtils.toCelsius(currentData.getTemperature())) + "\u00b0C" +
                    " (" + WeatherUtils.translateSummary(currentData.getSummary(), this) + ")";

            // The text defaults to rounded Celsius converted from the stored value; when the
            // KEY_TEMPERATURE string parses as true, the raw value is shown with °F instead.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", this))) {
                notificationText = Math.round(currentData.getTemperature()) + "\u00b0F" +
                        " (" + WeatherUtils.translateSummary(currentData.getSummary(), this) + ")";

            }

            int icResId = WeatherUtils.getIconResource(currentData.getSummary(), currentData.getIcon(), true);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentIntent(PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(formattedAddress)
                    .setContentText(notificationText)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(icResId);

            // Notification channels exist only from Android O on; creating one again with the same
            // id does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, getString(R.string.txt_notification), notificationImportance);
                builder.setChannelId(notificationChannelId);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            Notification notification = builder.build();
            // Tapping the notification dismisses it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            // The fixed id 1100 makes each post replace the previous one, and loadWeatherAndNotify
            // cancels the same id when no address is found.
            notificationManager.notify(1100, notification);
        }
    }

    private void loadWeatherAndNotify() {
        boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type addressType = new TypeToken<Address>() {
        }.getType();

        // Reset so that an address from an earlier intent is not reused when neither source has
        // one now.
        address = null;
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType, this);
        } else if (ApplicationModules.getAddressList(this) != null && ApplicationModules.getAddressList(this).size() != 0) {
            address = ApplicationModules.getAddressList(this).get(0);
        }

        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return;
        }

        formattedAddress = address.getFormatted_address();
        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();
        weatherData = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
        // Posts from cached data first, so a notification can appear even if the request below
        // never returns.
        showWeatherNotification();

        if (weatherData != null) {
            long dataUpdatedTime = weatherData.getUpdatedTime();

            // Cached data younger than 15 minutes is used as is
            if (System.currentTimeMillis() - dataUpdatedTime < 15 * 60 * 1000) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                return;
            }
        }

        if (WeatherUtils.isNetworkAvailable(this)) {
            // The response comes back through the AddressCallback method onWeatherResult on this
            // service.
            new WeatherRequest(AddressRequestType.NOTIFI_WEATHER, AlarmService.this).fetchWeather(lat, lng, 0L);
        }
    }

    @Override
    public void onWeatherResult(AddressRequestType typeId, String dataJson, String tag) {
        if (typeId.equals(AddressRequestType.NOTIFI_WEATHER)) {
            // The fetched data replaces the cached copy and gets the current time, so the
            // 15-minute check treats it as fresh.
            weatherData = WeatherUtils.parseWeatherEntity(dataJson);
            showWeatherNotification();
            if (weatherData != null) {
                weatherData.setUpdatedTime(System.currentTimeMillis());
                // Saved only when an address is known, because the cache key is derived from it.
                if (address != null) {
                    weatherData.setAddressFormatted(address.getFormatted_address());

                    ApplicationModules.getInstance().saveWeatherData(this, ApplicationModules.getAddressId(address),
                            weatherData);
                }
            }
        }
    }

    /**
     * Errors are ignored, and any notification already posted from cached data stays.
     */
    @Override
    public void onWeatherError(AddressRequestType typeId, int error, String messages) {

    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }
}
