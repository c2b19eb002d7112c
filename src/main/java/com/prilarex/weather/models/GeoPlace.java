/*
 * Plain fields holding coordinates as strings, with a long and a short form of the place name.
 */
package com.prilarex.weather.models;

/**
 * A geocoded place, keyed by its coordinates rounded to at most four decimals.
 */
public class GeoPlace {
    public String latitude;
    public String longitude;
    public String full_address_name;
    public String short_address_name;
}
