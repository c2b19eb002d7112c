/*
 * Stores GeoPlace objects as Gson JSON in a private preferences file, keyed by
 * "latitude,longitude".
 */
package com.prilarex.weather.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.prilarex.weather.models.GeoPlace;

/**
 * Places geocoded earlier, kept across runs by their rounded coordinate strings.
 */
public class GeoPlaceStore {

    private static SharedPreferences places(Context context) {
        return context.getSharedPreferences("geo_places", Context.MODE_PRIVATE);
    }

    public static void saveGeoPlace(Context context, GeoPlace geoPlace) {
        // The key is the place's latitude and longitude joined by a comma, so a lookup only hits
        // when its strings match these texts exactly.
        places(context).edit().putString(geoPlace.latitude + "," + geoPlace.longitude, new Gson().toJson(geoPlace)).apply();
    }

    public static GeoPlace findGeoPlace(Context context, String latitude, String longitude) {
        String json = places(context).getString(latitude + "," + longitude, null);
        // Returns null when nothing is stored under that coordinate pair.
        return json == null ? null : new Gson().fromJson(json, GeoPlace.class);
    }
}
