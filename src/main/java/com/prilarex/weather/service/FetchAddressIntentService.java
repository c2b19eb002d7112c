/*
 * Reverse-geocodes a Location taken from the intent into one address and sends it to the
 * ResultReceiver from the same intent with result code 0, choosing full or short text by the
 * full-address setting. Each successful lookup is also stored through GeoPlaceStore under
 * coordinates formatted to four decimals. When the Geocoder fails or finds nothing,
 * lookupCachedAddress answers from that store, or sends code 1 with a fixed message if no entry
 * matches.
 */
package com.prilarex.weather.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.prilarex.weather.utils.GeoPlaceStore;
import com.prilarex.weather.utils.WeatherUtils;
import com.prilarex.weather.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
    /**
     * Assigned from each intent before any result is sent; sendResult uses it.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // The outer catch absorbs failures the fallback cannot handle, such as a null location,
        // and then no result is sent at all.
        try {
            // Get the location passed to this service through an extra.
            Location location = intent.getParcelableExtra("com.prilarex.weather.LOCATION_DATA_EXTRA");
            try {
                // Uses the device locale, so address lines come back in the user's language.
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                resultReceiver = intent.getParcelableExtra("com.prilarex.weather.RECEIVER");

                List<Address> addresses = null;

                try {
                    // Either caught exception leaves addresses null, which routes to the cached
                    // lookup below.
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(),
                            // Get just a single address.
                            1);
                } catch (IOException | IllegalArgumentException ioException) {
                }

                // The #.#### pattern keeps at most four decimals and drops trailing zeros, e.g.
                // 21.028511 becomes "21.0285"; lookupCachedAddress formats its keys the same way.
                DecimalFormat df = new DecimalFormat("#.####");
                // Handle case where no address was found.
                if (addresses == null || addresses.size() == 0) {
                    lookupCachedAddress(location);
                } else {
                    Address address = addresses.get(0);
                    ArrayList<String> addressArr = new ArrayList<>();
                    ArrayList<String> shortAddressArr = new ArrayList<>();
                    try {
                        // Indexes run from 0 through getMaxAddressLineIndex inclusive; an
                        // exception partway keeps the lines collected so far.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressArr.add(address.getAddressLine(i));
                        }
                    } catch (Exception ex) {
                    }

                    // The short form is the last two lines: lines A, B, C give "B, C", while two
                    // or fewer lines leave it empty.
                    if (addressArr.size() > 2) {
                        shortAddressArr.add(addressArr.get(addressArr.size() - 2));
                        shortAddressArr.add(addressArr.get(addressArr.size() - 1));
                    }

                    String full_address = TextUtils.join(", ", addressArr);
                    String short_address = TextUtils.join(", ", shortAddressArr);

                    if (!WeatherUtils.isFullAddressEnabled(this)) {
                        // Code 0 marks success here and in lookupCachedAddress; code 1 is sent
                        // only when nothing is found.
                        sendResult(0, short_address);
                    } else {
                        sendResult(0, full_address);
                    }

                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = df.format(location.getLatitude());
                    geoPlace.longitude = df.format(location.getLongitude());
                    geoPlace.full_address_name = full_address;
                    geoPlace.short_address_name = short_address;
                    GeoPlaceStore.saveGeoPlace(this, geoPlace);
                }
            } catch (Exception e) {
                // Any other failure after the Geocoder call also falls back to the stored place.
                lookupCachedAddress(location);
            }
        } catch (Exception e) {

        }
    }

    private void lookupCachedAddress(Location location) {
        DecimalFormat df = new DecimalFormat("#.####");
        // Matching is on formatted strings, so a location counts as cached when it rounds to the
        // same four-decimal coordinates as a saved place.
        GeoPlace geoPlace = GeoPlaceStore.findGeoPlace(this, df.format(location.getLatitude()), df.format(location.getLongitude()));
        if (geoPlace != null) {
            if (!WeatherUtils.isFullAddressEnabled(this)) {
                sendResult(0, geoPlace.short_address_name);
            } else {
                sendResult(0, geoPlace.full_address_name);
            }
        } else {
            sendResult(1, "No address found");
        }
    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private void sendResult(int resultCode, String message) {
        // The message travels under RESULT_DATA_KEY to the receiver taken from the current intent.
        Bundle bundle = new Bundle();
        bundle.putString("com.prilarex.weather.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}
