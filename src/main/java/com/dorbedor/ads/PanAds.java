package com.dorbedor.ads;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.List;

/**
 * The ad server setting, the tracker reports, and the statics that InterstitialAd.show hands to
 * InterActivity. init must run before any ad is loaded; the report queue is made on first use.
 */
public class PanAds {
    public static AdListener mListener;
    public static String mAdm;
    public static String mUa;
    public static String mClick;
    public static String mShow;
    private static String adUrl;
    private static RequestQueue mQueue;

    public static void init(Context context) {
        adUrl = context.getString(R.string.pan_ads_url);
    }

    public static String getUrl() {
        return adUrl;
    }

    /**
     * Sends a GET to an impression or click tracker; the answer is ignored.
     */
    public static void report(Context context, String url) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AdLog.log("report fail:" + error.toString());
            }
        });
        stringRequest.setTag("report");
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        mQueue.add(stringRequest);
    }

    /**
     * Reports the first tracker of a bid's list; a missing or empty list reports nothing.
     */
    public static void report(Context context, List<String> urls) {
        if (urls != null && !urls.isEmpty()) {
            report(context, urls.get(0));
        }
    }

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
