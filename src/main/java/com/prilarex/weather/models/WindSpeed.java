/*
 * Four wind speed units; the stored setting is the constant's name, so renaming a constant would
 * lose saved choices.
 */
package com.prilarex.weather.models;

/**
 * The units for wind speed, stored by name under WIND_SPEED_UNIT.
 */
public enum WindSpeed {
    Kmh, Ms, Knot, Fts
}
