/*
 * Shows the first entry of the address list, with a weather summary read from the cache, in a
 * single padded TextView. onCreate starts LocationService and registers this activity with the
 * default EventBus. Each CURRENT_ADDRESS_CHANGED event then makes showCurrentAddress read the list
 * and the cache again, on the main thread. Registration lasts until onDestroy, so only a live
 * activity receives events.
 */
package com.prilarex.weather;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.prilarex.weather.activities.SettingActivity;
import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.models.Event;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.models.weather.WeatherEntity;
import com.prilarex.weather.service.LocationService;
import com.prilarex.weather.utils.WeatherUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * The launcher screen: the current address with its cached weather, kept up to date by
 * LocationService.
 */
public class MainActivity extends Activity {
    /**
     * The only view on the screen; showCurrentAddress replaces its whole text each time it runs.
     */
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        textView.setPadding(48, 48, 48, 48);
        setContentView(textView);
        // hasExtra tests only that the extra is present, so any value opens the settings on top of
        // this screen.
        if (getIntent().hasExtra("OPEN_WIDGET_SETTINGS")) {
            startActivity(new Intent(this, SettingActivity.class));
        }
        // Permission is requested when either fine or coarse location is missing; the request code
        // 1 is never checked in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
        // The service is started without waiting for the permission answer, and is started again
        // once that answer arrives.
        startService(new Intent(this, LocationService.class));
        EventBus.getDefault().register(this);
        // Fills the view at once instead of waiting for the first event.
        showCurrentAddress();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Asks LocationService for a fix now that it may have the permission.
        startService(new Intent(this, LocationService.class));
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        // Events other than CURRENT_ADDRESS_CHANGED are ignored.
        if (event == Event.CURRENT_ADDRESS_CHANGED) showCurrentAddress();
    }

    private void showCurrentAddress() {
        // Index 0 is the current address when KEY_CURRENT_LOCATION is on and one is stored;
        // otherwise it is the first saved address.
        List<Address> addresses = ApplicationModules.getAddressList(this);
        if (addresses.isEmpty()) {
            textView.setText(R.string.lbl_location_not_found);
            return;
        }
        Address address = addresses.get(0);
        // The cache is keyed by the "lat,lng" id, and the result is null for an address that has
        // never been fetched.
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
        textView.setText(address.getFormatted_address() + "\n"
                + (weather == null ? getString(R.string.txt_no_weather) : WeatherUtils.formatWeather(this, weather.getCurrently())));
    }
}
