/*
 * fetchWeather builds a GET URL with lat, lng and time and queues a Volley StringRequest on a
 * single queue shared by every instance. Volley calls back with the body and the "lat,lng" tag on
 * success, or with a status code and message on error.
 */
package com.prilarex.weather.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.prilarex.weather.R;
import com.utility.SharedPreference;

/**
 * Fetches the weather of a place from the weather server, whose address is the setting
 * WEATHER_SERVER_URL (default in resources). The callback is one of the app's components, whose
 * context reads that setting.
 */
public class WeatherRequest {
    /**
     * Shared by every instance and built from the application context, so the queue does not hold
     * on to the calling component.
     */
    private static RequestQueue requestQueue;
    private final AddressRequestType type;
    private final AddressCallback callback;

    public WeatherRequest(AddressRequestType type, AddressCallback callback) {
        this.type = type;
        this.callback = callback;
    }

    /**
     * The result is tagged with "lat,lng", which is the address id of the place asked for.
     */
    public void fetchWeather(double lat, double lng, long time) {
        Context context = ((Context) callback).getApplicationContext();
        // Built by the same concatenation as getAddressId: 51.5 and -0.12 give "51.5,-0.12", which
        // is the cache key for that place.
        String tag = lat + "," + lng;
        String url = SharedPreference.getString(context, "WEATHER_SERVER_URL", context.getString(R.string.weather_server_url))
                + "?lat=" + lat + "&lng=" + lng + "&time=" + time;
        StringRequest request = new StringRequest(url,
                response -> callback.onWeatherResult(type, response, tag),
                error -> {
                    // 0 when no HTTP response arrived, the same convention GeocodeTask uses.
                    callback.onWeatherError(type, error.networkResponse == null ? 0 : error.networkResponse.statusCode,
                            String.valueOf(error.getMessage()));
                    // A callback that is also a Volley ErrorListener gets the raw error as well.
                    if (callback instanceof Response.ErrorListener) {
                        ((Response.ErrorListener) callback).onErrorResponse(error);
                    }
                });
        // The lock ensures that two first requests racing each other create only one queue.
        synchronized (WeatherRequest.class) {
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        }
        requestQueue.add(request);
    }
}
