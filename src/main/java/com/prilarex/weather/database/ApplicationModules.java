/*
 * Merges the current and saved addresses into one list and caches each address's weather in the
 * "weather_cache" preferences file, keyed by getAddressId. The list and id helpers are static,
 * while reading and writing the cache go through a lazily created singleton. Callers take index 0
 * of getAddressList as the place to show and pass its id to the cache.
 */
package com.prilarex.weather.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.models.Location.Location;
import com.prilarex.weather.models.weather.WeatherEntity;
import com.prilarex.weather.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The address list and the weather cache, which is kept apart from the settings so that it can be
 * cleared as a whole.
 */
public class ApplicationModules {
    private static ApplicationModules instance;

    /**
     * Synchronized, so two threads asking at the same moment still share one instance.
     */
    public static synchronized ApplicationModules getInstance() {
        if (instance == null) instance = new ApplicationModules();
        return instance;
    }

    /**
     * The current address first, while KEY_CURRENT_LOCATION is on and one is known, then the
     * saved addresses (KEY_ADDRESS_LIST, a JSON list).
     */
    @SuppressWarnings("unchecked")
    public static List<Address> getAddressList(Context context) {
        // A new list on each call, so changing it never touches storage.
        List<Address> addresses = new ArrayList<>();
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
            // With the setting on but no current address stored, only the saved ones are returned.
            if (current != null) addresses.add(current);
        }
        List<Address> saved = (List<Address>) PreferenceHelper.getObjectSPR("KEY_ADDRESS_LIST",
                new TypeToken<List<Address>>() {
                }.getType(), context);
        if (saved != null) addresses.addAll(saved);
        return addresses;
    }

    /** The address's coordinates, "lat,lng"; WeatherRequest tags its results the same way. */
    public static String getAddressId(Address address) {
        Location location = address.getGeometry().getLocation();
        // Uses the default string form of each double: 48.85 and 2.35 give "48.85,2.35". This key
        // matches WeatherRequest's tag only because both concatenate the same doubles the same
        // way.
        return location.getLat() + "," + location.getLng();
    }

    public static Address getAddressByName(Context context, String formattedAddress) {
        for (Address address : getAddressList(context)) {
            // The first match wins, so the current address is found before a saved one with the
            // same text; entries with no text are skipped.
            if (address.getFormatted_address() != null && address.getFormatted_address().equals(formattedAddress)) {
                return address;
            }
        }
        return null;
    }

    public static SharedPreferences getWeatherCache(Context context) {
        return context.getSharedPreferences("weather_cache", Context.MODE_PRIVATE);
    }

    public WeatherEntity getWeatherData(Context context, String addressId) {
        String json = getWeatherCache(context).getString(addressId, null);
        // Returns null when the id has no entry; parsing is left to WeatherUtils.
        return json == null ? null : WeatherUtils.parseWeatherEntity(json);
    }

    public void saveWeatherData(Context context, String addressId, WeatherEntity weatherEntity) {
        // Overwrites any earlier entry for the id. apply writes in the background, but later reads
        // through SharedPreferences already see the new value.
        getWeatherCache(context).edit().putString(addressId, new Gson().toJson(weatherEntity)).apply();
    }
}
