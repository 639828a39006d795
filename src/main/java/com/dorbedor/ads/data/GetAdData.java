package com.dorbedor.ads.data;

/**
 * The ad server's answer; code 0 means an ad was found.
 */
public class GetAdData {
    private int code;
    private BidResponseData data;

    public int getCode() {
        return code;
    }

    public BidResponseData getData() {
        return data;
    }
}
