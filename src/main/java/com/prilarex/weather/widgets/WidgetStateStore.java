/*
 * Holds widget state shared by the provider, navigator and list services. The layout flag and each
 * widget's address name are written to SharedPreference, so they survive restarts. The refreshing
 * marks and the "show next rows" sets live only in memory and are lost when the process ends. The
 * next-row sets are synchronized collections. The refreshing collections are plain and must only
 * be touched through the synchronized methods here.
 */
package com.prilarex.weather.widgets;

import android.content.Context;

import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.models.Location.Address;
import com.utility.SharedPreference;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the widgets remember: the large-layout flag and each widget's address name (stored), the
 * refreshing marks and the widgets whose lists show their next rows (in memory).
 */
public class WidgetStateStore {
    /**
     * Widget ids as strings. A tap on a widget's hourly list adds its id; WidgetHourlyService
     * removes it when it pages forward, so each tap advances one page.
     */
    public static final Set<String> hourlyNextWidgetIds = Collections.synchronizedSet(new HashSet<>());
    public static final Set<String> dailyNextWidgetIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * Guarded by the class lock through the synchronized methods below.
     */
    private static final Set<String> refreshingAddresses = new HashSet<>();
    private static final Map<Integer, String> refreshingWidgets = new HashMap<>();

    public static void setLargeLayout(Context context, boolean largeLayout) {
        // Stored as 1 or 0, and only 1 reads as large.
        SharedPreference.setInt(context, "WIDGET_LARGE_LAYOUT", largeLayout ? 1 : 0);
    }

    public static boolean isLargeLayout(Context context) {
        return SharedPreference.getInt(context, "WIDGET_LARGE_LAYOUT", 0) == 1;
    }

    /** The widget's address name: the first address until one is chosen, "" with none. */
    public static String getWidgetAddress(Context context, int appWidgetId) {
        // Each widget has its own key, built from its id.
        String name = SharedPreference.getString(context, "WIDGET_ADDRESS_" + appWidgetId, null);
        if (name != null) return name;
        List<Address> addresses = ApplicationModules.getAddressList(context);
        // The fallback is not stored, so an unassigned widget follows whatever address is first in
        // the list at that moment.
        return addresses.isEmpty() ? "" : addresses.get(0).getFormatted_address();
    }

    public static void setWidgetAddress(Context context, int appWidgetId, String name) {
        SharedPreference.setString(context, "WIDGET_ADDRESS_" + appWidgetId, name);
    }

    public static synchronized void markAddressRefreshing(String addressName) {
        refreshingAddresses.add(addressName);
    }

    public static synchronized void markWidgetRefreshing(int appWidgetId, String addressId) {
        refreshingWidgets.put(appWidgetId, addressId);
    }

    public static synchronized boolean isWidgetRefreshing(int appWidgetId) {
        return refreshingWidgets.containsKey(appWidgetId);
    }

    /**
     * Clears all refreshing marks, for every address and widget, in one step.
     */
    public static synchronized void clearRefreshing() {
        refreshingAddresses.clear();
        refreshingWidgets.clear();
    }
}
