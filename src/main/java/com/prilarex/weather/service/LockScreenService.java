/*
 * Registers a screen-off receiver for the life of the service. Each time the screen turns off,
 * showLockScreen removes any earlier view, then adds a full-screen opaque TextView as an overlay.
 * The view shows the time, the date, the first address and its cached weather. A tap or the
 * service's stop removes the view. The lockScreen field is the only shared state.
 */
package com.prilarex.weather.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.prilarex.weather.R;
import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.models.weather.WeatherEntity;
import com.prilarex.weather.news.NewsHelper;
import com.prilarex.weather.utils.WeatherUtils;
import com.utility.UtilsLib;

import java.util.List;

/**
 * While it runs, the screen turning off shows the lock screen: the time, the date, the current
 * address and its cached weather, over other apps until it is tapped.
 */
public class LockScreenService extends Service {
    /**
     * Non-null exactly while a view is in the window manager; hideLockScreen relies on this.
     */
    private TextView lockScreen;
    /**
     * ACTION_SCREEN_OFF reaches only receivers registered at run time, so this receiver is
     * registered in onCreate.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLockScreen();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        // A view still showing when the service stops is removed, so the window does not outlive
        // the service.
        hideLockScreen();
        super.onDestroy();
    }

    private void showLockScreen() {
        // The screen can turn off again while the last view is still showing; removing it first
        // keeps at most one view.
        hideLockScreen();
        long now = System.currentTimeMillis();
        StringBuilder text = new StringBuilder()
                .append(UtilsLib.getDateTime(now, WeatherUtils.is12HourFormat(this) ? "hh:mm a" : "HH:mm"))
                .append('\n').append(UtilsLib.getDateTime(now, "EEE, d MMMM"));
        List<Address> addresses = ApplicationModules.getAddressList(this);
        // With no address, only the time and date show; with no cached weather, the address line
        // stands alone.
        if (!addresses.isEmpty()) {
            Address address = addresses.get(0);
            text.append('\n').append(address.getFormatted_address());
            WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
            if (weather != null) {
                text.append('\n').append(WeatherUtils.formatWeather(this, weather.getCurrently()));
            }
        }
        lockScreen = new TextView(this);
        lockScreen.setText(text);
        lockScreen.setGravity(Gravity.CENTER);
        lockScreen.setTextColor(Color.WHITE);
        lockScreen.setBackgroundResource(R.color.dark);
        // Any tap dismisses the whole screen.
        lockScreen.setOnClickListener(v -> hideLockScreen());
        getWindowManager().addView(lockScreen, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, NewsHelper.OVERLAY_TYPE,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.OPAQUE));
    }

    private void hideLockScreen() {
        if (lockScreen == null) return;
        getWindowManager().removeView(lockScreen);
        lockScreen = null;
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getSystemService(WINDOW_SERVICE);
    }
}
