/*
 * Describes one requested ad slot in the bid request: its id, size, floor, interstitial flag and
 * tag id, all written by Gson under the field names.
 */
package com.dorbedor.ads.data;

/**
 * One impression in a bid request; instl 1 marks an interstitial.
 */
public class ImpData {
    /**
     * BannerAdTest expects this to equal the request's own id.
     */
    private String id;
    private BannerData banner;
    /**
     * The third setAdId argument lands here, so 0.05 there is sent as bidfloor 0.05.
     */
    private float bidfloor;
    private int instl;
    private String tagid;

    public void setId(String id) {
        this.id = id;
    }

    public void setBanner(BannerData banner) {
        this.banner = banner;
    }

    public void setBidfloor(float bidfloor) {
        this.bidfloor = bidfloor;
    }

    public void setInstl(int instl) {
        this.instl = instl;
    }

    public void setTagid(String tagid) {
        this.tagid = tagid;
    }
}
