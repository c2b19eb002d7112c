/*
 * Shared helpers for the Robolectric tests. They give the application context and point the app's
 * server URL settings at a local StandInServer. They also build and save Address objects, write
 * cached weather straight into ApplicationModules, pump the main looper until a condition holds,
 * and run the services that code under test asked to start. Tests usually seed addresses and
 * weather first, then trigger the app, then call waitFor or runStartedServices so that posted and
 * started work has run before they assert.
 */
package com.prilarex.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.models.Location.Geometry;
import com.prilarex.weather.models.Location.Location;
import com.prilarex.weather.utils.WeatherUtils;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** What Android and Google Play services do for the app under Robolectric, for tests and the start. */
public class Host {

    /**
     * Every helper reads and writes this one application instance, so preferences, started
     * services and notifications are shared within a test.
     */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server on a free port and points the app's server settings at it. */
    public static HttpServer startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the port actually bound is read back from
        // the server's address.
        HttpServer server = StandInServer.start(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // commit() writes synchronously, so both URLs are in place before any code under test
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("WEATHER_SERVER_URL", base + "/weather")
                .putString("GEOCODE_SERVER_URL", base + "/geocode").commit();
        return server;
    }

    public static Address address(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    public static void saveAddresses(Address... addresses) {
        // The list is stored as JSON under KEY_ADDRESS_LIST. Calling with no arguments stores an
        // empty list, which tests use to remove every address.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("KEY_ADDRESS_LIST", new Gson().toJson(Arrays.asList(addresses))).commit();
    }

    /** Caches weather for the address: now wind 10 mph; hours and days from the hour of updatedTime. */
    public static void cacheWeather(Address address, String summary, double temperature, long updatedTime) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // Times are in seconds, floored to the hour: an updatedTime of 7,200,500 ms gives
            // 7200, so the rows are at 7200, 10800 and so on. Row i has temperature 32+i, max 50+i
            // and min 41+i, and the same eight rows serve as both hourly and daily data.
            rows.append(i == 0 ? "" : ",").append("{time:").append(updatedTime / 1000 / 3600 * 3600 + i * 3600)
                    .append(",icon:'rain',temperature:").append(32 + i).append(",temperatureMax:").append(50 + i)
                    .append(",temperatureMin:").append(41 + i).append('}');
        }
        // The entry is saved under ApplicationModules.getAddressId(address), the id the tests
        // later read back by. The summary is pasted into the text unescaped.
        ApplicationModules.getInstance().saveWeatherData(context(), ApplicationModules.getAddressId(address),
                WeatherUtils.parseWeatherEntity("{currently:{summary:'" + summary + "',icon:'fog',temperature:" + temperature
                        + ",windSpeed:10},offset:'0',timezone:'UTC',updatedTime:" + updatedTime
                        + ",hourly:{data:[" + rows + "]},daily:{data:[" + rows + "]}}"));
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 passes of 10 ms make the five seconds. On timeout the method just returns, so
        // callers assert the condition afterwards. Idling the main looper each pass runs whatever
        // work has been posted back to it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Creates and starts each service that was asked for, as Android does; an IntentService handles its intent. */
    @SuppressWarnings("unchecked")
    public static List<Service> runStartedServices() throws Exception {
        List<Service> services = new ArrayList<>();
        // getNextStartedService removes each intent it returns, and the queue is read again on
        // every pass. Services started while another one is handled are therefore run too, and the
        // loop ends once the queue is empty.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is called by reflection. The intent is
                // handled before this method returns.
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            }
            services.add(service);
        }
        return services;
    }
}
