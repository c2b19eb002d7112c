/*
 * Each request receives one of these and hands it back unchanged to its callback.
 */
package com.prilarex.weather.network;

public enum AddressRequestType {
    NOTIFI_WEATHER, ADDRESS_DETAILS
}
