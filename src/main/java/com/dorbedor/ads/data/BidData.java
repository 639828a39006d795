package com.dorbedor.ads.data;

/**
 * One bid: the ad's HTML markup and its trackers.
 */
public class BidData {
    private String adm;
    private ExtData ext;

    public String getAdm() {
        return adm;
    }

    public ExtData getExt() {
        return ext;
    }
}
