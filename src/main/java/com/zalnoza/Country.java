/*
 * An immutable country record: a code, a display name and a latitude and longitude, which Auth
 * saves as JSON and reads back.
 */
package com.zalnoza;

public class Country {

    /**
     * The fields are final, yet Gson still fills them by reflection when Auth reads a stored
     * country.
     */
    private final String code;
    private final String name;
    private final double latitude;
    private final double longitude;

    public Country(String code, String name, double latitude, double longitude) {
        this.code = code;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    // The spinner shows this
    @Override
    public String toString() {
        return name;
    }
}
