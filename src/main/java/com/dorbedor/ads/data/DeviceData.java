/*
 * Carries the device's os, osv, devicetype, ifa and geo into the bid request; Gson writes the
 * private fields under their own names.
 */
package com.dorbedor.ads.data;

/**
 * The device in a bid request.
 */
public class DeviceData {
    private String os;
    private String osv;
    private int devicetype;
    /**
     * The second argument of setAdId arrives here, as BannerAdTest checks with gaid-1.
     */
    private String ifa;
    private GeoData geo;

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsv(String osv) {
        this.osv = osv;
    }

    public void setDevicetype(int devicetype) {
        this.devicetype = devicetype;
    }

    public void setIfa(String ifa) {
        this.ifa = ifa;
    }

    public void setGeo(GeoData geo) {
        this.geo = geo;
    }
}
