/*
 * Registers ClockReceiver for ACTION_TIME_TICK for the life of the service and asks to be
 * restarted when killed. A start whose intent carries the refresh extra fetches weather for the
 * address whose id equals ADDRESS_ID. The result or the error both end the refresh: the refreshing
 * state in WidgetStateStore is cleared and every widget is redrawn.
 */
package com.prilarex.weather.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.models.Location.Location;
import com.prilarex.weather.models.weather.WeatherEntity;
import com.prilarex.weather.network.AddressCallback;
import com.prilarex.weather.network.AddressRequestType;
import com.prilarex.weather.network.WeatherRequest;
import com.prilarex.weather.receiver.ClockReceiver;
import com.prilarex.weather.utils.WeatherUtils;
import com.prilarex.weather.widgets.WidgetStateStore;

/**
 * Runs while widgets exist: refreshes an address's weather on request, and keeps the widgets'
 * clocks going through ClockReceiver, as ACTION_TIME_TICK reaches only receivers registered at
 * run time.
 */
public class WidgetService extends Service implements AddressCallback {
    /**
     * One receiver per service instance; registration in onCreate and removal in onDestroy are
     * paired.
     */
    private final ClockReceiver clockReceiver = new ClockReceiver();

    public static void start(Context context, Intent intent) {
        context.startService(intent.setClass(context, WidgetService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(clockReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(clockReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which is why it is checked; the refresh extra
        // is tested only for presence.
        if (intent != null && intent.hasExtra("com.prilarex.weatherWIDGET_REFRESH")) {
            for (Address address : ApplicationModules.getAddressList(this)) {
                // An id matching no address, or a missing ADDRESS_ID, sends no request.
                if (ApplicationModules.getAddressId(address).equals(intent.getStringExtra("ADDRESS_ID"))) {
                    Location location = address.getGeometry().getLocation();
                    new WeatherRequest(AddressRequestType.NOTIFI_WEATHER, this).fetchWeather(location.getLat(), location.getLng(), 0L);
                    // Only the first match is fetched; duplicates would share the same cache key
                    // anyway.
                    break;
                }
            }
        }
        // Sticky, so the clock receiver comes back after the system kills the service.
        return START_STICKY;
    }

    /** The tag is the address id of the place asked for. */
    @Override
    public void onWeatherResult(AddressRequestType typeId, String dataJson, String tag) {
        WeatherEntity weather = WeatherUtils.parseWeatherEntity(dataJson);
        // An answer that cannot be parsed saves nothing but still ends the refresh.
        if (weather != null) {
            weather.setUpdatedTime(System.currentTimeMillis());
            ApplicationModules.getInstance().saveWeatherData(this, tag, weather);
        }
        onRefreshEnded();
    }

    @Override
    public void onWeatherError(AddressRequestType typeId, int error, String messages) {
        onRefreshEnded();
    }

    private void onRefreshEnded() {
        // Runs after both success and error, so the widgets are redrawn either way.
        WidgetStateStore.clearRefreshing();
        WeatherUtils.updateAllWidgets(this);
    }
}
