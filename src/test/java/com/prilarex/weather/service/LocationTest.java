/*
 * Robolectric tests of turning a location fix into the current address. FetchAddressIntentService
 * answers a ResultReceiver from the device geocoder or from an earlier answer. LocationService
 * starts that service for each fix and saves the answer as KEY_OBJECT_ADDRESS. It then clears
 * cached weather and posts CURRENT_ADDRESS_CHANGED, falls back to the geocoding server when no
 * address comes back, and broadcasts whether detection worked. The test subscribes to EventBus to
 * record events and answers the fetch service's receiver by hand.
 */
package com.prilarex.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.prilarex.weather.Host;
import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.database.PreferenceHelper;
import com.prilarex.weather.models.Event;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.utils.GeoPlaceStore;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Context context = Host.context();
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private final List<Event> events = new ArrayList<>();
    /**
     * One fix, set to 48.85, 2.35 in setUp, is used for every lookup; a test may move it.
     */
    private final Location fix = new Location("fused");
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        // Registering here and unregistering after each test keeps the process-wide default bus
        // from delivering events to earlier test instances.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop(0);
    }

    @Subscribe
    public void onEvent(Event event) {
        events.add(event);
    }

    private void setFullAddress(boolean full) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("KEY_FULL_ADDRESS", full).commit();
    }

    /** FetchAddressIntentService's answer for the fix: code and message. */
    private String fetchAddress() {
        String[] answer = new String[1];
        // With a null handler, send calls onReceiveResult directly, so answer is set before
        // onHandleIntent returns.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Gives, for example, "0 Paris, France": the result code, a space, then the
                // message.
                answer[0] = resultCode + " " + resultData.getString("com.prilarex.weather.RESULT_DATA_KEY");
            }
        };
        Robolectric.buildService(FetchAddressIntentService.class).create().get().onHandleIntent(new Intent()
                .putExtra("com.prilarex.weather.LOCATION_DATA_EXTRA", fix).putExtra("com.prilarex.weather.RECEIVER", receiver));
        return answer[0];
    }

    /** The device's geocoder, answering what the test gives. */
    @Implements(Geocoder.class)
    public static class GivenGeocoder {
        /**
         * The field is static because Robolectric creates the shadow itself. Each test sets it
         * before a lookup, and it is null if never set.
         */
        static List<android.location.Address> addresses;

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    @Test
    @Config(shadows = GivenGeocoder.class)
    public void fetchAddressAnswersFromTheGeocoderThenFromTheCache() {
        android.location.Address found = new android.location.Address(null);
        String[] lines = {"1 Rue de Rivoli", "Paris", "Ile-de-France", "France"};
        for (int i = 0; i < lines.length; i++) found.setAddressLine(i, lines[i]);
        GivenGeocoder.addresses = List.of(found);
        // The short form keeps the last two address lines; with KEY_FULL_ADDRESS on, all four
        // lines are joined with ", ".
        assertEquals("0 Ile-de-France, France", fetchAddress());
        setFullAddress(true);
        assertEquals("0 1 Rue de Rivoli, Paris, Ile-de-France, France", fetchAddress());

        GivenGeocoder.addresses = List.of();
        // An empty geocoder answer for the same fix still yields the earlier full address. After
        // the fix moves to latitude 10, nothing is found and the code is 1.
        assertEquals("0 1 Rue de Rivoli, Paris, Ile-de-France, France", fetchAddress());
        fix.setLatitude(10);
        assertEquals("1 No address found", fetchAddress());
    }

    private Intent.FilterComparison nextFetch() {
        // Each call consumes the next started service, which must be the fetch for the current
        // fix.
        Intent intent = application.getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), intent.getComponent().getClassName());
        assertEquals(fix, intent.getParcelableExtra("com.prilarex.weather.LOCATION_DATA_EXTRA"));
        return new Intent.FilterComparison(intent);
    }

    private void answer(int code, String address) {
        // The test answers in place of the fetch service, through the receiver that
        // LocationService put in its intent.
        ResultReceiver receiver = nextFetch().getIntent().getParcelableExtra("com.prilarex.weather.RECEIVER");
        Bundle bundle = new Bundle();
        bundle.putString("com.prilarex.weather.RESULT_DATA_KEY", address);
        receiver.send(code, bundle);
        // Idling runs LocationService's handling of the answer, which is posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Address currentAddress() {
        return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
    }

    private boolean broadcastSent(boolean detected) {
        // DETECT_LOCATION is read with a default of true, so asking for true also matches a
        // broadcast that lacks the extra.
        return application.getBroadcastIntents().stream().anyMatch(intent ->
                intent.getAction().equals("com.prilarex.weatherBROADCAST_LOCATION_SERVICE_ACTION")
                        && intent.getBooleanExtra("DETECT_LOCATION", true) == detected);
    }

    @Test
    public void aFixBecomesTheCurrentAddress() {
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // Weather cached for another address must be gone once the current address changes, as
        // checked at the end.
        Host.cacheWeather(Host.address("Tokyo, Japan", 35.6762, 139.6503), "Fog", 50, System.currentTimeMillis());
        service.onLocationChanged(fix);
        answer(0, "Paris, France");
        Address address = currentAddress();
        assertEquals("Paris, France", address.getFormatted_address());
        assertTrue(address.isCurrentAddress);
        assertEquals(48.85, address.getGeometry().getLocation().getLat(), 0);
        assertTrue(broadcastSent(true));
        assertTrue(ApplicationModules.getWeatherCache(context).getAll().isEmpty());
        assertEquals(List.of(Event.CURRENT_ADDRESS_CHANGED), events);
    }

    @Test
    public void noAddressFallsBackToTheGeocodingServer() throws Exception {
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        service.onLocationChanged(fix);
        // Code 1 makes LocationService ask the geocoding server off the main thread. The result
        // can then be looked up in GeoPlaceStore by the coordinates as strings.
        answer(1, "No address found");
        Host.waitFor(() -> GeoPlaceStore.findGeoPlace(context, "48.85", "2.35") != null);
        assertEquals("Ile-de-France, France", currentAddress().getFormatted_address());
        assertEquals("Ile-de-France, France", GeoPlaceStore.findGeoPlace(context, "48.85", "2.35").short_address_name);

        setFullAddress(true);
        service.onLocationChanged(fix);
        // Code 0 with an empty address also falls back to the server, this time taking the full
        // name.
        answer(0, "");
        Host.waitFor(() -> GeoPlaceStore.findGeoPlace(context, "48.85", "2.35").full_address_name.startsWith("Paris"));
        assertEquals("Paris, Ile-de-France, France", currentAddress().getFormatted_address());
        assertEquals(List.of(Event.CURRENT_ADDRESS_CHANGED, Event.CURRENT_ADDRESS_CHANGED), events);
    }

    @Test
    public void aServerErrorIsBroadcastAndGpsOffRepeatsTheLookup() throws Exception {
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // With the server stopped, the fallback fails, and only a broadcast with DETECT_LOCATION
        // false is sent.
        server.stop(0);
        service.onLocationChanged(fix);
        answer(1, "No address found");
        Host.waitFor(() -> broadcastSent(false));
        assertTrue(broadcastSent(false));
        assertFalse(broadcastSent(true));

        // Turning GPS off and announcing PROVIDERS_CHANGED must start another fetch for the same
        // fix.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        context.sendBroadcast(new Intent("android.location.PROVIDERS_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        nextFetch();
    }
}
