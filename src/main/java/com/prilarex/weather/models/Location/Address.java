/*
 * Holds the text and geometry of an address; getAddressId turns the geometry into the key the
 * weather cache uses.
 */
package com.prilarex.weather.models.Location;

/**
 * A place the weather is shown for: the current location (isCurrentAddress) or a saved one.
 */
public class Address {
    private String formatted_address;
    /**
     * Must not be null for any address passed to getAddressId, which reads it without a check.
     */
    private Geometry geometry;
    /**
     * Public and not set anywhere in this class, so its value comes from the JSON or from whoever
     * builds the address.
     */
    public boolean isCurrentAddress;

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
