/*
 * Requests one 320x480 interstitial bid and keeps the first bid returned. loadAd builds a JSON bid
 * request from the app's package data, the device's SDK level, the ad id, the advertising id and
 * the floor price, then posts it to PanAds.getUrl() through a Volley queue. Callers create the
 * object, optionally call setAdId and setAdListener, call loadAd, and call show after onAdLoaded
 * or once isLoaded is true. show copies the bid's markup and first trackers into static PanAds
 * fields, where InterActivity reads them. destroy cancels requests tagged "cpdd" and stops the
 * queue.
 */
package com.dorbedor.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.dorbedor.ads.data.AppData;
import com.dorbedor.ads.data.BannerData;
import com.dorbedor.ads.data.BidData;
import com.dorbedor.ads.data.DeviceData;
import com.dorbedor.ads.data.GeoData;
import com.dorbedor.ads.data.GetAdData;
import com.dorbedor.ads.data.ImpData;
import com.dorbedor.ads.data.PostAdData;
import com.dorbedor.ads.send.GsonRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InterstitialAd {
    /**
     * Created once per instance on the application context, so the queue does not hold on to an
     * activity context.
     */
    private final RequestQueue mQueue;
    private Context mContext;
    private AdListener mListener;
    /**
     * Bid from the last successful load. It is null before any load and after destroy, and
     * isLoaded only checks whether it is null.
     */
    private BidData mAdm;
    private String mUa;
    private String appname = "";
    private String pkg = "";
    private String version = "";
    private String adId = "";
    private String gaid = "";
    /**
     * Floor price sent with each request unless setAdId replaces it; loadAd narrows it to float.
     */
    private double cpm = 0.01;
    private int widthDp = 0;
    private int heightDp = 0;

    public InterstitialAd(Context context) {
        mContext = context;
        mQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        getScreenSize(mContext);
        pkg = mContext.getPackageName();
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo info = null;
        try {
            // If the package lookup throws, appname and version keep their empty defaults and
            // loadAd still sends them.
            info = packageManager.getPackageInfo(pkg, 0);
            appname = packageManager.getApplicationLabel(mContext.getApplicationInfo()).toString();
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only requests built afterwards: adId becomes the impression tagid, gaid the device
     * ifa and cpm the bidfloor.
     */
    public void setAdId(String adId, String gaid, double cpm) {
        this.adId = adId;
        this.gaid = gaid;
        this.cpm = cpm;
    }

    public void getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // The interstitial size is fixed, not taken from the display metrics
        widthDp = 320;
        heightDp = 480;
    }

    /**
     * After this, pending loads are cancelled, the queue's threads are stopped and isLoaded
     * returns false.
     */
    public void destroy() {
        // Matches the tag set in loadAd, so only bid requests are cancelled, not ones tagged
        // "report".
        mQueue.cancelAll("cpdd");
        mQueue.stop();
        mListener = null;
        mAdm = null;
    }

    public void setAdListener(AdListener adListener) {
        mListener = adListener;
    }

    /**
     * Dereferences mAdm and its ext without a null check, so it needs a loaded bid; check isLoaded
     * before calling. It overwrites the shared PanAds fields each time it is called.
     */
    public void show(Activity activity) {
        PanAds.mListener = mListener;
        PanAds.mAdm = mAdm.getAdm();
        PanAds.mUa = mUa;
        // Only the first click tracker and the first impression tracker are used. A null or
        // empty list becomes an empty string.
        if (mAdm.getExt().getClktrakcers() != null && !mAdm.getExt().getClktrakcers().isEmpty()) {
            PanAds.mClick = mAdm.getExt().getClktrakcers().get(0);
        } else {
            PanAds.mClick = "";
        }
        if (mAdm.getExt().getImptrackers() != null && !mAdm.getExt().getImptrackers().isEmpty()) {
            PanAds.mShow = mAdm.getExt().getImptrackers().get(0);
        } else {
            PanAds.mShow = "";
        }
        Intent intent = new Intent(activity, InterActivity.class);
        activity.startActivity(intent);
    }

    public boolean isLoaded() {
        return mAdm != null;
    }

    public void loadAd() {
        // One UUID serves as both the request id and the impression id. For example, a request
        // with id "x" carries one impression whose id is also "x".
        String requestid = UUID.randomUUID().toString();
        PostAdData postAdData = new PostAdData();
        AppData appData = new AppData();
        appData.setBundle(pkg);
        appData.setName(appname);
        appData.setVer(version);
        postAdData.setApp(appData);
        List<ImpData> impDataList = new ArrayList<>();
        ImpData impData = new ImpData();
        BannerData bannerData = new BannerData();
        bannerData.setW(widthDp);
        bannerData.setH(heightDp);
        impData.setBanner(bannerData);
        impData.setBidfloor((float) cpm);
        impData.setId(requestid);
        impData.setInstl(1);
        impData.setTagid(adId);
        impDataList.add(impData);
        postAdData.setImp(impDataList);
        DeviceData deviceData = new DeviceData();
        deviceData.setOs("android");
        deviceData.setOsv(String.valueOf(Build.VERSION.SDK_INT));
        deviceData.setDevicetype(1);
        deviceData.setIfa(gaid);
        // An empty GeoData is attached; none of its fields are set.
        GeoData geoData = new GeoData();
        deviceData.setGeo(geoData);
        postAdData.setDevice(deviceData);
        postAdData.setId(requestid);

        Gson gson = new Gson();
        // The body is the Gson JSON of postAdData, and GsonRequest parses the reply into GetAdData
        // for the listener below.
        GsonRequest<GetAdData> gsonRequest = new GsonRequest<>(Request.Method.POST, PanAds.getUrl(), gson.toJson(postAdData), GetAdData.class, new Response.Listener<GetAdData>() {
            @Override
            public void onResponse(GetAdData response) {
                // Success needs code 0 and a bid in the data. Only the first seatbid's first bid
                // is kept. Every other outcome reports onAdFailed(1), the same code used for
                // network errors.
                if (response != null && response.getCode() == 0 && response.getData() != null && response.hasBid()) {
                    mAdm = response.getData().getSeatbid().get(0).getBid().get(0);
                    if (mListener != null) {
                        mListener.onAdLoaded();
                    }
                    Log.i("CustomSdk", "Inter success:" + response.toString());
                } else {
                    if (mListener != null) {
                        mListener.onAdFailed(1);
                    }
                    Log.i("CustomSdk", "Inter fail empty:");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mListener != null) {
                    mListener.onAdFailed(1);
                }
                Log.i("CustomSdk", "Inter fail:" + error.toString());
            }
        });
        // This tag lets destroy cancel the request while it is pending.
        gsonRequest.setTag("cpdd");
        mQueue.add(gsonRequest);
    }

    /**
     * Sends a GET to a tracker URL and ignores both the reply and any error. Its "report" tag
     * keeps it out of destroy's cancelAll, although stop still halts the queue.
     */
    private void report(String url) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        stringRequest.setTag("report");
        mQueue.add(stringRequest);
    }
}
