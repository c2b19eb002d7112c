/*
 * Keeps the device's current location and its readable address up to date while the service runs.
 * On create or start it connects a Play Services client, and once connected it asks the fused
 * provider for one high-accuracy fix and arms a three-minute timer that repeats the refresh only
 * while the screen is on. Each fix is stored in lastLocation and handed to an address-lookup
 * intent service through a ResultReceiver; an empty or failed result falls back to a network
 * geocode whose JSON is parsed on an io thread. A found address is saved to preferences, the
 * weather cache is cleared, and listeners learn of it through broadcasts and an EventBus event.
 */
package com.prilarex.weather.service;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.prilarex.weather.network.AddressCallback;
import com.prilarex.weather.network.AddressRequestType;
import com.prilarex.weather.network.GeocodeTask;
import com.prilarex.weather.network.GeoCoordinates;
import com.prilarex.weather.utils.GeoPlaceStore;
import com.prilarex.weather.utils.WeatherUtils;
import com.prilarex.weather.database.PreferenceHelper;
import com.prilarex.weather.models.CurrentLocation.AddressLocation;
import com.prilarex.weather.models.CurrentLocation.Components;
import com.prilarex.weather.models.CurrentLocation.CurrentLocation;
import com.prilarex.weather.models.Event;
import com.prilarex.weather.models.GeoPlace;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.models.Location.Geometry;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class LocationService extends Service implements Response.ErrorListener, AddressCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Sets the pending flag before starting the intent service; only LocationResultReceiver clears
     * it, and while it stays set every onConnected repeats the fetch.
     */
    public void fetchAddressFromService() {
        addressPending = true;
        startFetchService();
    }

    /**
     * Null until the first onLocationChanged; both address paths take their coordinates from here
     * rather than from the lookup response.
     */
    protected Location lastLocation;
    protected boolean addressPending = false;
    private LocationResultReceiver addressReceiver;
    private Context context;
    private GoogleApiClient apiClient;
    /**
     * Created with the service, so the delayed runnable runs on the service's main looper.
     */
    private Handler handler = new Handler();
    /**
     * With the screen on it reconnects the client, and onConnected arms the next run; with the
     * screen off it only re-arms itself, so the cycle keeps ticking without requesting fixes.
     */
    private Runnable screenCheckRunnable = () -> {
        if (WeatherUtils.isScreenOn(LocationService.this)) {
            // update current location (and address) only when screen is on
            DebugLog.loge("Screen is ON -> update location");
            refreshLocation();
        } else {
            DebugLog.loge("Screen is OFF -> do nothing -> start interval delay");
            scheduleLocationRefresh();
        }
    };
    /**
     * On a provider change, GPS on means a fresh fix is requested; GPS off, or a failed GPS check,
     * only retries the address for the last known fix.
     */
    BroadcastReceiver gpsStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) refreshLocation();
            else retryAddressLookup();

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = LocationService.this;
        // The receiver's handler belongs to the creating thread, so onReceiveResult runs there
        // rather than on the intent service's worker.
        addressReceiver = new LocationResultReceiver(new Handler());
        connectApiClient();
        // Paired with the unregisterReceiver in onDestroy.
        registerReceiver(gpsStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    /**
     * Builds, but does not connect, a client only when Play Services reports SUCCESS; otherwise
     * apiClient stays null and refreshLocation skips connecting. An exception sends the service
     * broadcast without extras.
     */
    protected synchronized void connectApiClient() {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception e) {
            sendBroadcast(new Intent("com.prilarex.weatherBROADCAST_LOCATION_SERVICE_ACTION"));
        }
    }

    private void refreshLocation() {
        // Disconnecting first makes the following connect() end in a new onConnected, and with it
        // a new location request and timer.
        disconnectApiClient();
        if (apiClient == null) connectApiClient();
        if (apiClient != null) apiClient.connect();
    }

    private void disconnectApiClient() {
        if (apiClient != null && apiClient.isConnected()) apiClient.disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        refreshLocation();
        // START_STICKY asks the system to recreate the service after it is killed, which again
        // passes through here and refreshLocation.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(gpsStateReceiver);
        disconnectApiClient();
        // Removing the pending runnable stops the refresh cycle from reconnecting after the
        // service is gone.
        if (handler != null) handler.removeCallbacks(screenCheckRunnable);
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (context == null) return;
        try {
            //permission check
            if (hasLocationPermission(context)) {
                // Armed before the request so the cycle continues even if no fix arrives; without
                // permission no timer is armed and refreshing stops until the next start or GPS
                // change.
                scheduleLocationRefresh();
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(180000L);
                locationRequest.setFastestInterval(30000L);
                // The request ends after one delivered fix; later fixes come from the timer
                // reconnecting every 180000 ms, not from the 180000/30000 ms intervals.
                locationRequest.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }
            // Retries a lookup that has not yet reported back, using whatever lastLocation holds
            // now.
            if (addressPending) fetchAddressFromService();
        } catch (Exception e) {
        }
    }

    /*
    return true if both ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION permissions are granted
    * */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int isLocationGrantedAccessFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int isLocationGrantedAccessCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both fine and coarse must be granted; either one alone returns false.
        return (isLocationGrantedAccessFine == PackageManager.PERMISSION_GRANTED && isLocationGrantedAccessCoarse == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A fresh connect leads to onConnected, which re-requests the fix.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        disconnectApiClient();
        // Tells listeners the service finished without a location.
        sendBroadcast(new Intent("com.prilarex.weatherBROADCAST_LOCATION_SERVICE_ACTION"));
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            DebugLog.loge("\n----\n"
                    + "latitude: " + location.getLatitude()
                    + "\nlongitude: " + location.getLongitude()
                    + "\n----");
            // Stored before the fetch because startFetchService and both result handlers read
            // lastLocation.
            lastLocation = location;
            fetchAddressFromService();
        }
    }

    private void scheduleLocationRefresh() {
        if (handler == null) handler = new Handler();
        // Removing first keeps at most one pending run, so repeated connections do not stack
        // timers.
        handler.removeCallbacks(screenCheckRunnable);
        handler.postDelayed(screenCheckRunnable, 180000L);
    }

    private void retryAddressLookup() {
        // Does nothing until a first fix exists.
        if (lastLocation != null) fetchAddressFromService();
    }

    public boolean isGpsEnabled() {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        } catch (Exception ex) {
            // Any failure counts as GPS off, which sends gpsStateReceiver down the retry path.
            return false;
        }
    }

    private void requestAddress(double lat, double lng) {
        try {
            // Without a network no request is made and no callback follows, so no broadcast
            // reports the failure.
            if (!WeatherUtils.isNetworkAvailable(this)) return;
            DebugLog.loge("");

            // Passes this service as callback with ADDRESS_DETAILS, the type onAddressResult and
            // onAddressError filter on.
            GeocodeTask task = new GeocodeTask();
            task.execute(
                    GeoCoordinates.create(lat, lng),
                    "GET_ADDRESS_FROM_LAT_LNG",
                    true,
                    this,
                    AddressRequestType.ADDRESS_DETAILS);

        } catch (Exception exception) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley errors are reported as a failed detection.
        publishProgressLocationService();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onAddressResult(AddressRequestType addressRequestType, String responseJSON, String requestTag) {
        // Other request types and null or empty bodies are dropped without any broadcast.
        if (addressRequestType == AddressRequestType.ADDRESS_DETAILS && null != responseJSON && !responseJSON.isEmpty()) {
            // Parsing and preference writes run on an io thread; the failure broadcast in the
            // error handler runs on the main thread.
            Observable
                    .create((emitter) -> {
                        CurrentLocation response = parseLocationJson(responseJSON);
                        if (response == null || response.getResults().isEmpty()) {
                            // Unparsable JSON or zero results are both treated as errors, ending
                            // in a failed-detection broadcast.
                            emitter.onError(new NullPointerException(""));

                        } else {
                            try {
                                // Only the first result is used.
                                String fullName = response.getResults().get(0).getFormatted_address();
                                String shortName = formatAddressComponents(response.getResults().get(0));
                                String currentLocation = fullName;
                                // The full formatted address is shown unless that setting is off,
                                // in which case the short region-and-country form is used.
                                if (!WeatherUtils.isFullAddressEnabled(context))
                                    currentLocation = shortName;
                                Address address = new Address();
                                // Coordinates come from lastLocation, not from the geocode
                                // response.
                                Geometry geometry = new Geometry(new com.prilarex.weather.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                                address.setFormatted_address(currentLocation);
                                address.setGeometry(geometry);
                                address.isCurrentAddress = true;
                                //////////////////// save new address data /////////////////
                                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                                //////////////////// process it /////////////////
                                saveAddressAndNotify();
                                sendBroadcast(new Intent("com.prilarex.weatherBROADCAST_LOCATION_SERVICE_ACTION"));
                                // Rounds to at most four decimals and drops trailing zeros; for
                                // example 48.137154 becomes 48.1372.
                                DecimalFormat formatter = new DecimalFormat("#.####");
                                GeoPlace geoPlace = new GeoPlace();
                                geoPlace.latitude = formatter.format(lastLocation.getLatitude());
                                geoPlace.longitude = formatter.format(lastLocation.getLongitude());
                                geoPlace.full_address_name = currentLocation;
                                geoPlace.short_address_name = shortName;
                                GeoPlaceStore.saveGeoPlace(LocationService.this, geoPlace);
                                emitter.onNext(true);
                            } catch (Exception exception) {
                                DebugLog.loge(exception);
                                // After onError the onComplete call below has no effect in RxJava
                                // 2.
                                emitter.onError(exception);
                            }
                        }
                        emitter.onComplete();
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (result) -> {
                            },
                            (throwable) -> {
                                publishProgressLocationService();
                            });
        }
    }

    /**
     * Walks the components in their list order, appending the region's long name and a comma plus
     * the country's; a region Bavaria followed by country Germany gives "Bavaria, Germany". Null
     * input gives an empty string and any exception returns the full formatted address.
     */
    private String formatAddressComponents(AddressLocation response) {
        if (response == null) return "";
        try {
            StringBuilder builder = new StringBuilder();
            ArrayList<Components> items = response.address_components;
            for (int x = 0; x < items.size(); x++) {
                if (items.get(x).types.contains("administrative_area_level_1")) {
                    builder.append(items.get(x).long_name);
                }
                if (items.get(x).types.contains("country")) {
                    builder.append(", ").append(items.get(x).long_name);
                }
            }
            return builder.toString().trim();
        } catch (Exception ex) {
            DebugLog.loge(ex);
            return response.getFormatted_address();
        }
    }

    @Override
    public void onAddressError(AddressRequestType addressRequestType, int responseCode, String responseMessage) {
        // Only failures of ADDRESS_DETAILS requests are reported.
        if (addressRequestType == AddressRequestType.ADDRESS_DETAILS) {
            publishProgressLocationService();
        }
    }

    /*
    *
    * BROADCAST_LOCATION_SERVICE_ACTION
    * */
    private void publishProgressLocationService() {
        Intent intent = new Intent("com.prilarex.weatherBROADCAST_LOCATION_SERVICE_ACTION");
        // False marks failure; the success broadcasts carry no extras.
        intent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(intent);
    }

    private CurrentLocation parseLocationJson(String jsonResponse) {
        try {
            Gson gson = new Gson();
            // The anonymous subclass captures the generic type for Gson.
            Type currentLocationType = new TypeToken<CurrentLocation>() {
            }.getType();
            // Parses to a tree first, then maps it; malformed JSON returns null, which
            // onAddressResult treats as an error.
            JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);
            return gson.fromJson(jsonObject, currentLocationType);
        } catch (Exception e) {
            return null;
        }
    }

    /*
    FETCH ADDR (start service)
     */
    protected void startFetchService() {
        try {
            Intent fetchAddressIntent = new Intent(this, FetchAddressIntentService.class);
            // The receiver and current fix travel in the intent; results come back through
            // LocationResultReceiver.
            fetchAddressIntent.putExtra("com.prilarex.weather.RECEIVER", addressReceiver);
            fetchAddressIntent.putExtra("com.prilarex.weather.LOCATION_DATA_EXTRA", lastLocation);
            context.startService(fetchAddressIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Update address meta data, clear weather cache and notify the Main
     */
    public void saveAddressAndNotify() {
        DebugLog.loge("");
        // Clearing the cache makes the next weather load use the new address.
        WeatherUtils.clearWeatherCache(context);
        // A notification is shown here only below Android O.
        if (WeatherUtils.isNotificationEnabled(LocationService.this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationService.showNotification(context, new Intent());
        }
        // Posted after the address is saved, so subscribers reading preferences see the new
        // address.
        EventBus.getDefault().post(Event.CURRENT_ADDRESS_CHANGED);
    }

    /*
    Address receiver
    */
    class LocationResultReceiver extends ResultReceiver {
        LocationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared on any result, success or failure, so onConnected stops re-firing the fetch.
            addressPending = false;

            // get new address
            String addressOutput = resultData.getString("com.prilarex.weather.RESULT_DATA_KEY");
            // save address
            if (lastLocation == null) return;
            // Code 0 with a non-empty string is saved; code 0 with an empty one falls back to the
            // network geocode.
            if (resultCode == 0) {
                if (null != addressOutput && !addressOutput.isEmpty()) {
                    Address address = new Address();
                    address.setFormatted_address(addressOutput);
                    address.isCurrentAddress = true;
                    address.setGeometry(new Geometry(new com.prilarex.weather.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude())));

                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    Intent refreshIntent = new Intent("com.prilarex.weatherBROADCAST_LOCATION_SERVICE_ACTION");
                    sendBroadcast(refreshIntent);
                    saveAddressAndNotify();
                } else {
                    requestAddress(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            } else {
                // Any nonzero code takes the same geocode fallback.
                DebugLog.loge("ERROR: " + addressOutput);
                // fall back to the geocoding request
                requestAddress(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
        }
    }

}
