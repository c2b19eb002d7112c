/*
 * Restores background features from saved preferences each time a broadcast arrives, without
 * checking its action: the news popup, the ongoing notification, the daily notification schedule
 * and the lock-screen service each depend on their own setting, and the location service is always
 * started last.
 */
package com.prilarex.weather.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.prilarex.weather.utils.NotificationHelper;
import com.prilarex.weather.database.PreferenceHelper;
import com.prilarex.weather.news.NewsHelper;
import com.prilarex.weather.service.LocationService;
import com.prilarex.weather.service.LockScreenService;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.loge("BootUpReceiver");
        // One try block covers every step, so an exception in an earlier step skips all later
        // ones, the location service included.
        try {
            if (NewsHelper.isNewsEnabled(context)) {
                // The news popup draws over other apps, so it is skipped without overlay
                // permission even when news is enabled.
                if (RuntimePermissions.checkOverlayPermission(context)) {
                    NewsHelper.showNewsPopup(context);
                }
            }
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
                NotificationHelper.startOngoingNotification(context);
            }
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION", context)) {
                NotificationHelper.scheduleDailyNotification(context);
            }
            if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                context.startService(new Intent(context, LockScreenService.class));
            }
            // Started regardless of any preference, unlike the gated steps above.
            context.startService(new Intent(context, LocationService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
