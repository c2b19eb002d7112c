/*
 * Cycles one widget through the saved address list when its next or previous arrow is used. The
 * widget's current address name is looked up in the list and moved by one step modulo the list
 * size. The new name is stored in WidgetStateStore and only that widget is redrawn.
 */
package com.prilarex.weather.widgets;

import android.content.Context;

import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.utils.WeatherUtils;

import java.util.List;

/**
 * Moves a widget through the address list, wrapping around at either end.
 */
public class WidgetNavigator {

    public void showNext(Context context, int appWidgetId, Class widgetClass) {
        move(context, appWidgetId, 1);
    }

    public void showPrevious(Context context, int appWidgetId, Class widgetClass) {
        move(context, appWidgetId, -1);
    }

    private void move(Context context, int appWidgetId, int step) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        // With no saved addresses there is nothing to move to, and the widget is left unchanged.
        if (addresses.isEmpty()) return;
        String current = WidgetStateStore.getWidgetAddress(context, appWidgetId);
        int index = 0;
        for (int i = 0; i < addresses.size(); i++) {
            // If the stored name is not in the list, index stays 0, so "next" lands on the second
            // address. With duplicate names, the last match wins.
            if (current.equals(addresses.get(i).getFormatted_address())) index = i;
        }
        // floorMod keeps the index in range when moving backwards. Example: index 0, step -1, size
        // 3 gives 2, where % would give -1.
        Address address = addresses.get(Math.floorMod(index + step, addresses.size()));
        WidgetStateStore.setWidgetAddress(context, appWidgetId, address.getFormatted_address());
        WeatherUtils.updateWidget(context, appWidgetId);
    }
}
