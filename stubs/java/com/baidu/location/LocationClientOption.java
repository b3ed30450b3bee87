// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption: how a LocationClient locates.
package com.baidu.location;

/**
 * Location settings. Only the GPS switch changes what the stand-in client does (whether the GPS
 * provider is read); address, coordinate type, scan span and the process settings make no
 * difference to it (coordinates are Android's as they are, and each request gives one answer).
 */
public class LocationClientOption {
    boolean openGps;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setAddrType(String addrType) {
    }

    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
    }

    public void setLocationNotify(boolean locationNotify) {
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
    }
}
