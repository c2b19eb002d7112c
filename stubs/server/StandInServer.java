// Stand-in for the weather server and the reverse-geocoding server, which can't be had here.
// One small HTTP server on this machine answers both, computing each answer from the request:
//   GET /weather?lat=..&lng=..&time=..  weather from the coordinates and the time (unix seconds, 0 = now)
//   GET /geocode?latlng=lat,lng          the nearest place of the small table below
// Run: java -cp target/classes:<gson jar> server.StandInServer [port]   (default 8080)
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class StandInServer {
    /** name, region, country, latitude, longitude, time zone */
    static final Object[][] PLACES = {
            {"Hanoi", "Hanoi", "Vietnam", 21.0285, 105.8542, "Asia/Ho_Chi_Minh"},
            {"Paris", "Ile-de-France", "France", 48.8566, 2.3522, "Europe/Paris"},
            {"London", "England", "United Kingdom", 51.5074, -0.1278, "Europe/London"},
            {"New York", "New York", "United States", 40.7128, -74.0060, "America/New_York"},
            {"San Francisco", "California", "United States", 37.7749, -122.4194, "America/Los_Angeles"},
            {"Tokyo", "Tokyo", "Japan", 35.6762, 139.6503, "Asia/Tokyo"},
            {"Sydney", "New South Wales", "Australia", -33.8688, 151.2093, "Australia/Sydney"},
    };

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server on 127.0.0.1:" + (args.length > 0 ? args[0] : "8080"));
    }

    /** Starts on 127.0.0.1 at the port (0: a free one); the caller stops it. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Weather is computed from latitude, longitude and time, not observed, so requests for the
        // same place and time always give the same answer; a missing or 0 time means now.
        server.createContext("/weather", exchange -> {
            Map<String, String> query = query(exchange);
            long time = Long.parseLong(query.getOrDefault("time", "0"));
            reply(exchange, weather(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")),
                    time == 0 ? System.currentTimeMillis() / 1000 : time));
        });
        server.createContext("/geocode", exchange -> {
            String[] latLng = query(exchange).get("latlng").split(",");
            Object[] place = nearest(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
            List<Map<String, Object>> components = new ArrayList<>();
            components.add(component(place[0], "locality"));
            components.add(component(place[1], "administrative_area_level_1"));
            components.add(component(place[2], "country"));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("formatted_address", place[0] + ", " + place[1] + ", " + place[2]);
            result.put("address_components", components);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("results", List.of(result));
            body.put("status", "OK");
            reply(exchange, body);
        });
        server.start();
        return server;
    }

    /**
     * Any point resolves to the closest of the seven table places however far away, unlike a real
     * reverse geocoder, which answers with the address at the point; longitude gaps are scaled by
     * cos(latitude), so at 60° a degree of longitude counts half.
     */
    static Object[] nearest(double lat, double lng) {
        Object[] best = PLACES[0];
        for (Object[] place : PLACES) {
            if (distance(place, lat, lng) < distance(best, lat, lng)) best = place;
        }
        return best;
    }

    private static double distance(Object[] place, double lat, double lng) {
        double dLat = (double) place[3] - lat, dLng = ((double) place[4] - lng) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLng * dLng;
    }

    /** Now, 24 hours and 7 days at the coordinates; °F and mph, the zone of the nearest place. */
    static Map<String, Object> weather(double lat, double lng, long time) {
        TimeZone zone = TimeZone.getTimeZone((String) nearest(lat, lng)[5]);
        List<Map<String, Object>> hours = new ArrayList<>();
        for (int h = 0; h < 24; h++) hours.add(point(lat, lng, zone, time - time % 3600 + h * 3600L));
        List<Map<String, Object>> days = new ArrayList<>();
        for (int d = 0; d < 7; d++) {
            long at = time + d * 86400L;
            Map<String, Object> day = point(lat, lng, zone, at);
            day.put("temperatureMax", temperature(lat, 15) + swing(lat, lng, at));
            day.put("temperatureMin", temperature(lat, 4) + swing(lat, lng, at));
            days.add(day);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("latitude", lat);
        body.put("longitude", lng);
        body.put("timezone", zone.getID());
        body.put("offset", String.valueOf(zone.getOffset(time * 1000) / 3600000.0));
        body.put("currently", point(lat, lng, zone, time));
        body.put("hourly", Map.of("data", hours));
        body.put("daily", Map.of("data", days));
        return body;
    }

    private static Map<String, Object> point(double lat, double lng, TimeZone zone, long time) {
        double localHour = ((time + zone.getOffset(time * 1000) / 1000) % 86400) / 3600.0;
        double temperature = temperature(lat, localHour) + swing(lat, lng, time);
        // Cloud cover from 0 to 1, changing with the place and the day.
        double cloud = (Math.sin(lat * 3.1 + lng * 1.7 + time / 86400) + 1) / 2;
        boolean day = localHour >= 6 && localHour < 18;
        String[] weather = cloud < 0.3 ? new String[]{"Clear", day ? "clear-day" : "clear-night"}
                : cloud < 0.6 ? new String[]{"Partly Cloudy", day ? "partly-cloudy-day" : "partly-cloudy-night"}
                : cloud < 0.8 ? new String[]{"Overcast", "cloudy"}
                : temperature < 32 ? new String[]{"Snow", "snow"} : new String[]{"Rain", "rain"};
        Map<String, Object> point = new HashMap<>();
        point.put("time", time);
        point.put("summary", weather[0]);
        point.put("icon", weather[1]);
        point.put("temperature", Math.round(temperature * 10) / 10.0);
        point.put("windSpeed", Math.round((3 + 14 * cloud + Math.abs(lng) % 4) * 10) / 10.0);
        return point;
    }

    /** Warmer near the equator, warmest at 15:00 local time. */
    private static double temperature(double lat, double localHour) {
        return 88 - 0.8 * Math.abs(lat) + 8 * Math.cos((localHour - 15) / 24 * 2 * Math.PI);
    }

    /** Day-to-day change of a few degrees. */
    private static double swing(double lat, double lng, long time) {
        return 5 * Math.sin(lat + lng + time / 86400 * 0.9);
    }

    private static Map<String, Object> component(Object name, String type) {
        Map<String, Object> component = new LinkedHashMap<>();
        component.put("long_name", name);
        component.put("types", List.of(type));
        return component;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void reply(HttpExchange exchange, Object body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
