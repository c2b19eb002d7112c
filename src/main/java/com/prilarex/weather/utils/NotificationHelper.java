/*
 * Schedules the app's notifications through AlarmManager. One call shows the ongoing notification
 * at once and has AlarmOngoingNotification refresh it every 15 minutes. The other has AlarmService
 * start once a day at a stored hour.
 */
package com.prilarex.weather.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.prilarex.weather.receiver.AlarmOngoingNotification;
import com.prilarex.weather.service.AlarmService;
import com.prilarex.weather.service.NotificationService;
import com.utility.SharedPreference;

import java.util.Calendar;

public class NotificationHelper {

    /** Shows the ongoing notification now and refreshes it every 15 minutes. */
    public static void startOngoingNotification(Context context) {
        // Shown right away, so the notification does not wait 15 minutes for the first alarm.
        NotificationService.showNotification(context, new Intent());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so calling this again
        // replaces the earlier repeating alarm instead of adding a second.
        PendingIntent refresh = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmOngoingNotification.class), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, refresh);
    }

    /** Starts AlarmService every day at the stored hour (KEY_NOTIFICATION_HOUR, 7 by default). */
    public static void scheduleDailyNotification(Context context) {
        int hour = SharedPreference.getInt(context, "KEY_NOTIFICATION_HOUR", 7);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Example: with hour 7 and the time now 9:30, today's 7:00 has passed, so the first run is
        // tomorrow at 7:00.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
        // The hour also goes to AlarmService as the HOUR_OF_DAY extra. RTC_WAKEUP wakes the
        // device, unlike the RTC refresh alarm above.
        PendingIntent daily = PendingIntent.getService(context, 0,
                new Intent(context, AlarmService.class).putExtra("HOUR_OF_DAY", hour), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, daily);
    }
}
