/*
 * One weather point as parsed from the server's JSON, with fields matched by name. Only getters
 * exist, so a parsed point is read-only. The notification, the lock screen and MainActivity read
 * the current point through WeatherEntity.getCurrently.
 */
package com.prilarex.weather.models.weather;

/**
 * One point of the weather: now, an hour or a day. Temperatures are in °F, wind speed in mph.
 */
public class Currently {
    private long time;
    private String summary;
    private String icon;
    private double temperature;
    private double temperatureMax;
    private double temperatureMin;
    private double windSpeed;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getWindSpeed() {
        return windSpeed;
    }
}
