package com.dorbedor.ads.data;

import java.util.List;

/**
 * One seat bid: its bids.
 */
public class BidPrData {
    private List<BidData> bid;

    public List<BidData> getBid() {
        return bid;
    }
}
