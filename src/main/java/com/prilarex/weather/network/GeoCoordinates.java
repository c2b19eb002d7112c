/*
 * Immutable coordinates built only through create; GeocodeTask puts both values into its latlng
 * query parameter.
 */
package com.prilarex.weather.network;

public class GeoCoordinates {
    public final double lat;
    public final double lng;

    private GeoCoordinates(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public static GeoCoordinates create(double lat, double lng) {
        return new GeoCoordinates(lat, lng);
    }
}
