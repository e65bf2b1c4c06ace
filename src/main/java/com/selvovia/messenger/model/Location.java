package com.selvovia.messenger.model;

import java.io.Serializable;

/**
 * A picked position. Travels as an Intent extra and, through Gson, as the body of a location
 * message, so the field names are part of that JSON.
 */
public class Location implements Serializable {

    private double latitude;
    private double longitude;

    public Location(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
