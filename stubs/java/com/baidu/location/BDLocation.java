// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation: one location result.
package com.baidu.location;

/**
 * One location result: coordinates and city (null when unknown), and a result type
 * (LocationClient.TYPE_FIX for a position, LocationClient.TYPE_FAILED when there is none).
 */
public class BDLocation {
    private final int locType;
    private final double latitude;
    private final double longitude;
    private final String city;

    BDLocation(int locType, double latitude, double longitude, String city) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }
}
