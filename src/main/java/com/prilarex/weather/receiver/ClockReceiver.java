/*
 * Starts a background widget refresh for every broadcast it gets; a time tick then starts a second
 * refresh, and the custom REFRESH_ONGOING_NOTIFICATION action instead rebuilds the ongoing
 * notification.
 */
package com.prilarex.weather.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.prilarex.weather.utils.WeatherUtils;
import com.prilarex.weather.service.NotificationService;

public class ClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        DebugLog.logd("ON_TICK");
        // Widget updates go to a new thread because onReceive runs on the main thread.
        new Thread(() -> WeatherUtils.updateAllWidgets(context)).start();

        if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            new Thread(() -> WeatherUtils.updateAllWidgets(context)).start();
        } else if (intent.getAction().equals("REFRESH_ONGOING_NOTIFICATION")) {
            NotificationService.refreshNotification(context, new Intent());
        }
    }
}
