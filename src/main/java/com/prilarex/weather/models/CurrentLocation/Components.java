/*
 * One part of a geocoded address: its name and the kinds of part it counts as.
 */
package com.prilarex.weather.models.CurrentLocation;

import java.util.ArrayList;

public class Components {
    public String long_name;
    public ArrayList<String> types;
}
