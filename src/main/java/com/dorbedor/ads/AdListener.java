package com.dorbedor.ads;

/**
 * Hears what happens to a banner or an interstitial; the app hands in its implementation.
 */
public interface AdListener {
    void onAdLoaded();

    void onAdFailed(int code);

    void onAdClicked();

    void onAdOpened();

    void onAdClosed();
}
