package com.dorbedor.ads.data;

import java.util.List;

/**
 * A bid's tracker URLs; the key clktrakcers is spelled as the ad classes read it.
 */
public class ExtData {
    private List<String> imptrackers;
    private List<String> clktrakcers;

    public List<String> getImptrackers() {
        return imptrackers;
    }

    public List<String> getClktrakcers() {
        return clktrakcers;
    }
}
