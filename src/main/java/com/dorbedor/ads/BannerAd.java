/*
 * Fetches one banner ad with a JSON bid request over Volley and shows its HTML markup in a
 * WebView. setAdId and setBannerAdSize fill the fields that loadAd serialises. loadAd stores the
 * first bid of the first seat in mAdm and notifies the listener. getView must come after a
 * successful load, because it inflates the layout, sizes the web area, renders mAdm's markup and
 * reports an impression the first time the view is attached. destroy tears down the views, pending
 * requests and listener.
 */
package com.dorbedor.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.dorbedor.ads.data.AppData;
import com.dorbedor.ads.data.BannerData;
import com.dorbedor.ads.data.BidData;
import com.dorbedor.ads.data.BidPrData;
import com.dorbedor.ads.data.DeviceData;
import com.dorbedor.ads.data.GeoData;
import com.dorbedor.ads.data.GetAdData;
import com.dorbedor.ads.data.ImpData;
import com.dorbedor.ads.data.PostAdData;
import com.dorbedor.ads.send.GsonRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BannerAd {
    /**
     * Winning bid from the latest successful response; it is null until loadAd succeeds and again
     * after destroy, yet getView and the click handler read it.
     */
    private BidData mAdm;
    private WebView mWebView;
    private Context mContext;
    private AdListener mListener;
    private String mUa;
    /**
     * One queue per instance, built on the application context; every request is tagged cpdd so
     * destroy can cancel them together before it stops the queue.
     */
    private final RequestQueue mQueue;
    private FrameLayout mView;

    /**
     * Java runs the field initializers below before this body despite their position, so package,
     * label and version set here are kept. On NameNotFoundException, label and version keep their
     * empty defaults.
     */
    public BannerAd(Context context) {
        this.mContext = context;
        this.mQueue = Volley.newRequestQueue(context.getApplicationContext());
        this.pkg = mContext.getPackageName();
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(pkg,0);
            appname = pm.getApplicationLabel(mContext.getApplicationInfo()).toString();
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Banner size from BannerAdSize, sent unchanged in the bid request and converted with
     * PanAds.dpToPx only when laying out the view; both are 0 until setBannerAdSize is called.
     */
    private int widthDp = 0;
    private int heightDp = 0;
    private String appname = "";
    private String pkg = "";
    private String version = "";
    private String adId = "";
    private String gaid = "";
    /**
     * Sent as the bid floor after narrowing to float; it stays 0.01 unless setAdId overrides it.
     */
    private double cpm = 0.01d;

    public void setAdId(String adId,String gaid, double cpm){
        this.adId = adId;
        this.gaid = gaid;
        this.cpm = cpm;
    }

    public void setAdListener(AdListener adListener) {
        this.mListener = adListener;
    }

    public void destroy() {
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        if (mView != null) {
            mView.removeOnAttachStateChangeListener(null);
            mView.removeAllViews();
        }
        // Cancels every queued request tagged cpdd and stops the queue's threads, then drops the
        // listener and bid.
        mQueue.cancelAll("cpdd");
        mQueue.stop();
        mListener = null;
        mAdm = null;
    }

    public void loadAd() {
        // Each call makes a fresh UUID, used both as the request id and as the single impression's
        // id.
        String id = UUID.randomUUID().toString();
        PostAdData postAdData = new PostAdData();

        AppData appData = new AppData();
        appData.setBundle(pkg);
        appData.setName(appname);
        appData.setVer(version);
        postAdData.setApp(appData);

        List<ImpData> impData = new ArrayList<>();
        ImpData impData1 = new ImpData();
        BannerData banner = new BannerData();
        banner.setW(widthDp);
        banner.setH(heightDp);
        impData1.setBanner(banner);
        impData1.setBidfloor((float) cpm);
        impData1.setId(id);
        // instl 0 and devicetype 1 are sent as fixed values, the device's geo is an empty GeoData,
        // and ifa carries the gaid given to setAdId.
        impData1.setInstl(0);
        impData1.setTagid(adId);
        impData.add(impData1);
        postAdData.setImp(impData);

        DeviceData deviceData = new DeviceData();
        deviceData.setOs("android");
        deviceData.setOsv(String.valueOf(Build.VERSION.SDK_INT));
        deviceData.setDevicetype(1);
        deviceData.setIfa(gaid);
        deviceData.setGeo(new GeoData());

        postAdData.setDevice(deviceData);
        postAdData.setId(id);
        Gson gson = new Gson();
        String json = gson.toJson(postAdData);
        GsonRequest<GetAdData> request = new GsonRequest<>(Request.Method.POST, PanAds.getUrl(),
                json,
                GetAdData.class,
                new Response.Listener<GetAdData>() {
                    @Override
                    public void onResponse(GetAdData response) {
                        // Code 0 with a bid counts as success: the first bid of the first seat
                        // becomes mAdm, and the listener hears onAdLoaded before any view exists, so
                        // display waits for getView.
                        if (response!=null && response.getCode() == 0 && response.hasBid()) {
                            BidPrData bidPrData = response.getData().getSeatbid().get(0);
                            mAdm = bidPrData.getBid().get(0);
                            if (mListener != null) {
                                mListener.onAdLoaded();
                            }
                            Log.i("CustomSdk", "Banner success:" + response.toString());
                        } else {
                            // A non-zero code, a no-bid answer, a null response and a network
                            // error all report failure code 1.
                            if (mListener != null)
                                mListener.onAdFailed(1);
                            Log.i("CustomSdk", "Banner fail empty:");
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mListener != null)
                    mListener.onAdFailed(1);
                Log.i("CustomSdk", "Banner fail:" + error.toString());
            }
        });
        request.setTag("cpdd");
        mQueue.add(request);
    }

    /**
     * Guards the impression report so it fires at most once per BannerAd, however often the view
     * is attached; nothing resets it.
     */
    private boolean isShow;
    /**
     * Enables JavaScript and DOM storage for the markup and loads it with an empty base URL as
     * in-memory HTML; mUa replaces the user agent only when it is non-empty.
     */
    private void initWebView(String adm, String mUa) {
        WebSettings mWebSettings = mWebView.getSettings();
        if (!TextUtils.isEmpty(mUa)) {
            mWebSettings.setUserAgentString(mUa);
        }
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // Only these three schemes leave the WebView: the click goes to the listener
                    // and the first click tracker, if any, then the URL opens in an outside
                    // activity. Other URLs fall through to the default handling.
                    if (url.startsWith("mailto:") || url.startsWith("tel:")
                            || url.startsWith("market://")) {
                        if (mListener != null)
                            mListener.onAdClicked();
                        PanAds.report(mContext, mAdm.getExt().getClktrakcers());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // mContext may be any Context rather than an activity, and starting an
                        // activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    // Any exception, such as no app able to handle the URL, still consumes the
                    // load, so the WebView does not navigate.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

        });
        // TEXT_AUTOSIZING exists only from API 19; older releases use NORMAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
        if (mWebView.isHardwareAccelerated()) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        mWebView.loadDataWithBaseURL("", adm, "text/html", "utf-8", "");
    }

    /**
     * Must be called before loadAd and getView, since both read these values.
     */
    public void setBannerAdSize(BannerAdSize size) {
        widthDp = size.getSize().getWidth();
        heightDp = size.getSize().getHeight();
    }

    /**
     * Builds the same request as loadAd, but on success it loads the new markup straight into the
     * existing WebView and reports its impression tracker at once. Failures are ignored, and the
     * listener is never told.
     */
    private void refresh() {
        String id = UUID.randomUUID().toString();
        PostAdData postAdData = new PostAdData();

        AppData appData = new AppData();
        appData.setBundle(pkg);
        appData.setName(appname);
        appData.setVer(version);
        postAdData.setApp(appData);

        List<ImpData> impData = new ArrayList<>();
        ImpData impData1 = new ImpData();
        BannerData banner = new BannerData();
        banner.setW(widthDp);
        banner.setH(heightDp);
        impData1.setBanner(banner);
        impData1.setBidfloor((float) cpm);
        impData1.setId(id);
        impData1.setInstl(0);
        impData1.setTagid(adId);
        impData.add(impData1);
        postAdData.setImp(impData);

        DeviceData deviceData = new DeviceData();
        deviceData.setOs("android");
        deviceData.setOsv(String.valueOf(Build.VERSION.SDK_INT));
        deviceData.setDevicetype(1);
        deviceData.setIfa(gaid);
        deviceData.setGeo(new GeoData());

        postAdData.setDevice(deviceData);
        postAdData.setId(id);
        Gson gson = new Gson();
        String json = gson.toJson(postAdData);
        GsonRequest<GetAdData> request = new GsonRequest<>(Request.Method.POST, PanAds.getUrl(),
                json,
                GetAdData.class,
                new Response.Listener<GetAdData>() {
                    @Override
                    public void onResponse(GetAdData response) {
                        if (response!=null && response.getCode() == 0 && response.hasBid()) {
                            BidPrData bidPrData = response.getData().getSeatbid().get(0);
                            mAdm = bidPrData.getBid().get(0);
                            if (mWebView != null) {
                                mWebView.loadDataWithBaseURL("", mAdm.getAdm(), "text/html", "utf-8", "");
                                PanAds.report(mContext, mAdm.getExt().getImptrackers());
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        request.setTag("cpdd");
        mQueue.add(request);
    }

    public FrameLayout getView() {
        // Inflates a fresh layout on every call and replaces mView and mWebView.
        mView = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_pan_banner, null);
        FrameLayout webLayout = mView.findViewById(R.id.web_layout);
        FrameLayout.LayoutParams webLayoutParams = (FrameLayout.LayoutParams) webLayout.getLayoutParams();
        webLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // The container and the WebView get the same size, converted from dp to pixels and centred
        // horizontally at the bottom.
        webLayoutParams.width = PanAds.dpToPx(mContext, widthDp);
        webLayoutParams.height = PanAds.dpToPx(mContext, heightDp);
        webLayout.setLayoutParams(webLayoutParams);
        mWebView = mView.findViewById(R.id.web_view);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        layoutParams.width = PanAds.dpToPx(mContext, widthDp);
        layoutParams.height = PanAds.dpToPx(mContext, heightDp);
        mWebView.setLayoutParams(layoutParams);

        // Requires a successful loadAd first, since mAdm supplies the markup.
        initWebView(mAdm.getAdm(), mUa);

        // The impression counts at first attachment rather than at load: PanAds.mListener hears
        // onAdOpened, and the first impression tracker, if any, is reported.
        mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if(isShow)
                {
                    return;
                }
                isShow = true;
                if (PanAds.mListener != null) {
                    PanAds.mListener.onAdOpened();
                }
                PanAds.report(mContext, mAdm.getExt().getImptrackers());
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        });

        return mView;
    }

}
