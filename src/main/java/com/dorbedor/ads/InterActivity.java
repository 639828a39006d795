/*
 * Shows one interstitial ad's HTML markup in a WebView fixed at 320x480 dp. The markup, user
 * agent, listener and tracker URLs come from static PanAds fields, which InterstitialAd.show sets
 * before it starts this activity. A one-second Handler countdown reveals the close icon, and the
 * back key is ignored, so the close icon is the only way out that this class offers. onResume
 * fires onAdOpened and the impression report once per instance. Taps on mailto, tel and market
 * links fire onAdClicked and the click report, then open another app; onAdClosed comes from either
 * the close tap or onDestroy.
 */
package com.dorbedor.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class InterActivity extends Activity {
    private WebView mWebView;
    /**
     * Seconds still shown in the skip text; each handler tick lowers it by one until it reaches
     * zero.
     */
    private int secondsLeft = 5;
    private Handler handler;
    private Runnable runnable;
    /**
     * Set on the first onResume so that later resumes, such as coming back from a dialer opened by
     * the ad, do not report the impression again.
     */
    private boolean isShow;
    /**
     * Set when the close tap has already sent onAdClosed, so onDestroy does not send it a second
     * time.
     */
    private boolean isClickClose;
    private boolean isClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pan_inter);
        mWebView = findViewById(R.id.web_view);
        // The cast needs web_view to sit directly inside a FrameLayout in activity_pan_inter, or
        // it throws ClassCastException.
        final FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
        lParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        lParams.width = PanAds.dpToPx(this, 320);
        lParams.height = PanAds.dpToPx(this, 480);
        mWebView.setLayoutParams(lParams);
        // PanAds.mAdm and PanAds.mUa must already be set here, which InterstitialAd.show does
        // before starting this activity.
        initWebView(PanAds.mAdm, PanAds.mUa);
        final ImageView imageView = findViewById(R.id.close);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before the countdown ends do nothing, because isClose is set only when
                // secondsLeft reaches zero.
                if (isClose) {
                    if (PanAds.mListener != null) {
                        PanAds.mListener.onAdClosed();
                    }
                    isClickClose = true;
                    finish();
                }
            }
        });
        final TextView textView = findViewById(R.id.skip);
        textView.setText(getString(R.string.skip_test, secondsLeft + ""));
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so the runnable may change views.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Each tick reposts itself until secondsLeft is zero, and the zero tick does not
                // repost. With secondsLeft 5 the close icon shows on the sixth tick, about 6
                // seconds after onCreate.
                if (secondsLeft == 0) {
                    isClose = true;
                    textView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    secondsLeft--;
                    textView.setText(getString(R.string.skip_test, secondsLeft + ""));
                    handler.postDelayed(runnable, 1000);
                }
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    @Override
    public void onBackPressed() {
        //禁用返回键
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isShow) {
            return;
        }
        isShow = true;
        if (PanAds.mListener != null) {
            PanAds.mListener.onAdOpened();
        }
        // PanAds.mShow holds the bid's first impression tracker, or an empty string when the bid
        // had none.
        PanAds.report(getApplication(), PanAds.mShow);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(String adm, String ua) {
        WebSettings settings = mWebView.getSettings();
        if (!TextUtils.isEmpty(ua)) {
            settings.setUserAgentString(ua);
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        //自动适应屏幕
        settings.setLoadWithOverviewMode(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // Only these three schemes go to another app. Other URLs fall through to the
                    // default, which returns false, so the WebView loads them itself.
                    if (url.startsWith("mailto:") || url.startsWith("tel:")
                            || url.startsWith("market://")) {
                        if (PanAds.mListener != null) {
                            PanAds.mListener.onAdClicked();
                        }
                        PanAds.report(getApplication(), PanAds.mClick);
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        InterActivity.this.startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    // Any exception, such as no app being able to handle the intent, still returns
                    // true so the WebView does not try the URL; by then the click has already been
                    // reported.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                AdLog.log("onReceivedError:" + description + failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                AdLog.log("onReceivedError:" + error.toString());
            }
        });
        // TEXT_AUTOSIZING exists only from API 19 (KITKAT), so older devices use NORMAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
        if (mWebView.isHardwareAccelerated()) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // The ad is loaded from the markup string held in memory, not fetched from a URL.
        mWebView.loadDataWithBaseURL("",adm,"text/html","utf-8","");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers every exit that skipped the close tap, so the listener gets onAdClosed once per
        // instance either way.
        if (!isClickClose) {
            if (PanAds.mListener != null) {
                PanAds.mListener.onAdClosed();
            }
        }
        if (handler != null) {
            // Drops a pending countdown tick so it cannot change views after the activity is gone.
            handler.removeCallbacks(runnable);
        }
        if (null != mWebView) {
            mWebView.removeAllViews();
            mWebView.destroy();
        }
    }
}
