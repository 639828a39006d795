package com.dorbedor.ads.data;

/**
 * Ad size in dp in a bid request.
 */
public class BannerData {
    private int w;
    private int h;

    public void setW(int w) {
        this.w = w;
    }

    public void setH(int h) {
        this.h = h;
    }
}
