package com.dorbedor.ads;

import android.util.Size;

/**
 * Banner sizes in dp, sent as they are in the bid request.
 */
public enum BannerAdSize {
    BANNER_320_50(320, 50);

    private final Size size;

    BannerAdSize(int width, int height) {
        size = new Size(width, height);
    }

    public Size getSize() {
        return size;
    }
}
