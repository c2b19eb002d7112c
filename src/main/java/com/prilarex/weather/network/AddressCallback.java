/*
 * GeocodeTask reports through the address methods and WeatherRequest through the weather methods,
 * both on the main thread. Each passes back the request type it was given.
 */
package com.prilarex.weather.network;

/**
 * Results of the weather and geocoding requests. Each caller handles only the requests it makes,
 * so every method has an empty default.
 */
public interface AddressCallback {
    /**
     * For weather results, tag is the "lat,lng" string of the requested place.
     */
    default void onWeatherResult(AddressRequestType typeId, String dataJson, String tag) {
    }

    default void onWeatherError(AddressRequestType typeId, int error, String messages) {
    }

    default void onAddressResult(AddressRequestType addressRequestType, String responseJSON, String requestTag) {
    }

    default void onAddressError(AddressRequestType addressRequestType, int responseCode, String responseMessage) {
    }
}
