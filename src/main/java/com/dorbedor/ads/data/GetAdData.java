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

    /**
     * True when the answer holds a first seat with a first bid; a no-bid answer may carry code 0
     * with no seat or an empty bid list.
     */
    public boolean hasBid() {
        return data != null && data.getSeatbid() != null && !data.getSeatbid().isEmpty()
                && data.getSeatbid().get(0).getBid() != null && !data.getSeatbid().get(0).getBid().isEmpty();
    }
}
