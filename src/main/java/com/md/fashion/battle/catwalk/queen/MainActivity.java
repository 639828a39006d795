/*
 * Starts the app: loads the bundled HTML page into a WebView, routes the page's file requests to
 * WellWebViewFileChooser, then asks for a banner and an interstitial. The banner view joins the
 * layout only after its listener hears onAdLoaded, and the interstitial is shown as soon as it
 * loads. Both ads are destroyed along with the activity.
 */
package com.md.fashion.battle.catwalk.queen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dorbedor.ads.AdListener;
import com.dorbedor.ads.BannerAd;
import com.dorbedor.ads.BannerAdSize;
import com.dorbedor.ads.InterstitialAd;
import com.dorbedor.ads.PanAds;
import com.galrorex.wellwebview.WellWebViewFileChooser;

import web.chooser.client.ChooserCallbackHolder;

/**
 * The app's start: shows the page, hands its file requests to WellWebViewFileChooser, adds the
 * banner at the bottom once it is loaded and shows the interstitial once it is loaded.
 */
public class MainActivity extends Activity {
    private BannerAd bannerAd;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before either loadAd call, since PanAds must be initialised before any ad is
        // loaded.
        PanAds.init(this);
        setContentView(R.layout.activity_main);
        final FrameLayout layout = findViewById(R.id.main_layout);
        WebView webView = findViewById(R.id.web_view);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // The chooser activity finds the callback through this static holder; returning
                // true keeps the page's request open until that callback is invoked.
                ChooserCallbackHolder.callback = filePathCallback;
                startActivity(new Intent(MainActivity.this, WellWebViewFileChooser.class));
                return true;
            }
        });
        webView.loadUrl("file:///android_asset/index.html");

        bannerAd = new BannerAd(this);
        // The second argument reaches device.ifa and the third the bid floor, as the ad tests
        // check; here the id is left empty.
        bannerAd.setAdId("catwalk_banner", "", 0.01);
        bannerAd.setBannerAdSize(BannerAdSize.BANNER_320_50);
        bannerAd.setAdListener(new OnLoaded() {
            @Override
            public void onAdLoaded() {
                // The view is added only once a bid has arrived; a failed load adds nothing to the
                // layout.
                layout.addView(bannerAd.getView());
            }
        });
        bannerAd.loadAd();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdId("catwalk_inter", "", 0.01);
        interstitialAd.setAdListener(new OnLoaded() {
            @Override
            public void onAdLoaded() {
                // show is given this activity, which it uses to start the full-screen ad.
                interstitialAd.show(MainActivity.this);
            }
        });
        interstitialAd.loadAd();
    }

    /**
     * The start acts only when an ad is loaded.
     */
    private abstract static class OnLoaded implements AdListener {
        @Override
        public void onAdFailed(int code) {
        }

        @Override
        public void onAdClicked() {
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdClosed() {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases both ads with the activity; the ad tests expect destroy to tear down the
        // banner's WebView and to drop a pending load.
        bannerAd.destroy();
        interstitialAd.destroy();
    }
}
