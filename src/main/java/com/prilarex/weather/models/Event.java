/*
 * Messages sent over EventBus; CURRENT_ADDRESS_CHANGED makes MainActivity redraw.
 */
package com.prilarex.weather.models;

public enum Event {
    CURRENT_ADDRESS_CHANGED
}
