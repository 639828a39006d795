package com.dorbedor.ads.data;

import java.util.List;

/**
 * The bid request that BannerAd and InterstitialAd post to the ad server.
 */
public class PostAdData {
    private String id;
    private AppData app;
    private List<ImpData> imp;
    private DeviceData device;

    public void setId(String id) {
        this.id = id;
    }

    public void setApp(AppData app) {
        this.app = app;
    }

    public void setImp(List<ImpData> imp) {
        this.imp = imp;
    }

    public void setDevice(DeviceData device) {
        this.device = device;
    }
}
