/*
 * Looks up an address for coordinates in two phases. doInBackground builds the URL, fetches it on
 * a worker thread and reads the whole body as UTF-8, keeping the status and message in fields.
 * onPostExecute then reports on the main thread, as an error when the body is null and as a result
 * with the tag otherwise. These fields carry state between the phases, so each instance serves a
 * single execute.
 */
package com.prilarex.weather.network;

import android.content.Context;
import android.os.AsyncTask;

import com.prilarex.weather.R;
import com.utility.SharedPreference;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the geocoding server (setting GEOCODE_SERVER_URL, default in resources) for the address at
 * some coordinates. Parameters: GeoCoordinates, tag, sensor flag, AddressCallback (one of the
 * app's components), AddressRequestType.
 */
public class GeocodeTask extends AsyncTask<Object, Void, String> {
    private String tag;
    private AddressCallback callback;
    private AddressRequestType type;
    private int errorCode;
    private String errorMessage;

    @Override
    protected String doInBackground(Object... params) {
        GeoCoordinates coordinates = (GeoCoordinates) params[0];
        tag = (String) params[1];
        callback = (AddressCallback) params[3];
        type = (AddressRequestType) params[4];
        // The callback is also cast to Context to read the server setting, so it must be an
        // Android component that implements AddressCallback.
        Context context = (Context) callback;
        try {
            URL url = new URL(SharedPreference.getString(context, "GEOCODE_SERVER_URL", context.getString(R.string.geocode_server_url))
                    + "?latlng=" + coordinates.lat + "," + coordinates.lng + "&sensor=" + params[2]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The status and message are kept even on success; for any status other than 200 they
            // are what onAddressError receives.
            errorCode = connection.getResponseCode();
            errorMessage = connection.getResponseMessage();
            if (errorCode != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the stream in chunks of up to 4096 bytes until it ends.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            // Code 0 marks a failure with no HTTP status, such as a malformed URL or a broken
            // connection; the message becomes "null" when the exception has none.
            errorCode = 0;
            errorMessage = String.valueOf(e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String json) {
        // Only null counts as failure, so a 200 reply with an empty body is delivered as a result.
        if (json == null) callback.onAddressError(type, errorCode, errorMessage);
        else callback.onAddressResult(type, json, tag);
    }
}
