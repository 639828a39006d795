package com.dorbedor.ads.data;

/**
 * The device's location in a bid request; the ad classes always send it empty.
 */
public class GeoData {
}
