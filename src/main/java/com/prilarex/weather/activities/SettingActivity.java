/*
 * Builds the preference screen from R.xml.settings and listens to its shared preferences from
 * onCreate to onDestroy. Every change refreshes all widgets. Switching one of four features on
 * also replays the boot handling, so that feature starts without a reboot.
 */
package com.prilarex.weather.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.prilarex.weather.R;
import com.prilarex.weather.receiver.BootUpReceiver;
import com.prilarex.weather.utils.WeatherUtils;

import java.util.Arrays;

/**
 * The settings the app reads, titled with the widget's location when a widget opens it.
 */
@SuppressWarnings("deprecation")
public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // The title keeps its default unless the caller passed a location under
        // KEY_LOCATION_WIDGET.
        if (getIntent().getStringExtra("KEY_LOCATION_WIDGET") != null) {
            setTitle(getIntent().getStringExtra("KEY_LOCATION_WIDGET"));
        }
        // Paired with the unregister call in onDestroy, so the listener never outlives the
        // activity.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /** A feature turned on starts at once, as after a reboot; the widgets show any change. */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only a switch to true among these four keys replays the boot handling; turning a feature
        // off just refreshes the widgets.
        if (Arrays.asList("KEY_NOTIFICATION_ONGOING", "KEY_NOTIFICATION", "KEY_LOCK_SCREEN", "KEY_NEWS").contains(key)
                && preferences.getBoolean(key, false)) {
            // The receiver is called directly with a built ACTION_BOOT_COMPLETED intent rather
            // than through a broadcast, so it runs at once on this thread.
            new BootUpReceiver().onReceive(this, new Intent(Intent.ACTION_BOOT_COMPLETED));
        }
        WeatherUtils.updateAllWidgets(this);
    }
}
