/*
 * Gson fills currently, hourly and daily from the server's JSON. updatedTime and addressFormatted
 * are set by the services before the entity is cached. NotificationService compares updatedTime
 * with the clock to decide whether to fetch again.
 */
package com.prilarex.weather.models.weather;

import java.util.ArrayList;
import java.util.List;

/**
 * The weather server's answer for one place, cached per address with the time it was fetched.
 */
public class WeatherEntity {
    private Currently currently;
    private DataBlock hourly;
    private DataBlock daily;
    private String offset;
    private String timezone;
    /**
     * Milliseconds from System.currentTimeMillis; an entity that was never stamped holds 0, so it
     * always looks older than 15 minutes.
     */
    private long updatedTime;
    private String addressFormatted;

    /**
     * Wraps the data list that the JSON nests under hourly and daily; the list starts out empty.
     */
    public static class DataBlock {
        public List<Currently> data = new ArrayList<>();
    }

    public Currently getCurrently() {
        return currently;
    }

    public DataBlock getHourly() {
        return hourly;
    }

    public DataBlock getDaily() {
        return daily;
    }

    public String getOffset() {
        return offset;
    }

    public String getTimezone() {
        return timezone;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
