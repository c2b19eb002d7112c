/*
 * Refreshes the ongoing weather notification through NotificationService whenever this broadcast
 * arrives and the ongoing-notification preference is on; any exception is only logged.
 */
package com.prilarex.weather.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.prilarex.weather.database.PreferenceHelper;
import com.prilarex.weather.service.NotificationService;

public class AlarmOngoingNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DebugLog.loge("");
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)){
                // The refresh gets an empty Intent, so no extras from the incoming broadcast reach
                // it.
                NotificationService.refreshNotification(context, new Intent());
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
