/*
 * Reads the widget display settings from SharedPreference, and the address a widget falls back to.
 */
package com.prilarex.weather.widgets;

import android.content.Context;

import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.models.Location.Address;
import com.utility.SharedPreference;

import java.util.List;

public class WidgetSettingsHelper {

    public static boolean isSettingIconVisible(Context context) {
        // Defaults to true, so the icon and the shortcuts below stay enabled until a setting turns
        // them off.
        return SharedPreference.getBoolean(context, "KEY_WIDGET_SETTING_ICON", true);
    }

    public static boolean isCalendarShortcutEnabled(Context context) {
        return SharedPreference.getBoolean(context, "KEY_CALENDAR_SHORTCUT", true);
    }

    public static boolean isAlarmShortcutEnabled(Context context) {
        return SharedPreference.getBoolean(context, "KEY_ALARM_SHORTCUT", true);
    }

    /** The first address, or an empty one when there is none. */
    public static Address getAddress(Context context) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        // Callers get a non-null Address even when nothing is saved.
        return addresses.isEmpty() ? new Address() : addresses.get(0);
    }
}
