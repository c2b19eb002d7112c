/*
 * The parsed reply of the geocoding server.
 */
package com.prilarex.weather.models.CurrentLocation;

import java.util.ArrayList;

/**
 * The geocoding server's answer: its results, best first.
 */
public class CurrentLocation {
    /**
     * Starts empty, so a reply without a results field leaves an empty list.
     */
    private ArrayList<AddressLocation> results = new ArrayList<>();

    public ArrayList<AddressLocation> getResults() {
        return results;
    }
}
