package com.dorbedor.ads.data;

import java.util.List;

/**
 * The data of an answer: the seat bids.
 */
public class BidResponseData {
    private List<BidPrData> seatbid;

    public List<BidPrData> getSeatbid() {
        return seatbid;
    }
}
