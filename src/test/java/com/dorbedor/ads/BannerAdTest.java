/*
 * Checks BannerAd against the AdServer that AdServerTest runs: the posted bid request, failures on
 * no fill or no server, the banner view's size and markup, a single impression report, click
 * handling for store links and teardown. Runs under xxhdpi so dp values become fixed pixel counts;
 * each test loads through load, which blocks until the listener hears its first event.
 */
package com.dorbedor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class BannerAdTest extends AdServerTest {
    private BannerAd load(String tagId) {
        BannerAd ad = new BannerAd(app);
        ad.setAdId(tagId, "gaid-1", 0.05);
        ad.setBannerAdSize(BannerAdSize.BANNER_320_50);
        ad.setAdListener(listener);
        ad.loadAd();
        // Volley answers on the main looper, so await keeps idling it until loaded or failed is
        // recorded; later events are not waited for.
        AdEvents.await(() -> !listener.events.isEmpty());
        return ad;
    }

    @Test
    public void loadPostsTheBidRequestAndHearsLoaded() throws Exception {
        load("banner_tag");

        assertEquals(Collections.singletonList("loaded"), listener.events);
        // The server keeps each posted body; index 0 is this test's only request, since
        // pointAtServer clears the list.
        JSONObject request = new JSONObject(server.bidRequests.get(0));
        assertEquals("com.md.fashion.battle.catwalk.queen", request.getJSONObject("app").getString("bundle"));
        assertEquals("1.4.2", request.getJSONObject("app").getString("ver"));
        JSONObject imp = request.getJSONArray("imp").getJSONObject(0);
        assertEquals(320, imp.getJSONObject("banner").getInt("w"));
        assertEquals(50, imp.getJSONObject("banner").getInt("h"));
        assertEquals(0, imp.getInt("instl"));
        assertEquals("banner_tag", imp.getString("tagid"));
        assertEquals(0.05, imp.getDouble("bidfloor"), 1e-6);
        assertEquals(request.getString("id"), imp.getString("id"));
        assertEquals("gaid-1", request.getJSONObject("device").getString("ifa"));
    }

    @Test
    public void noFillAndUnreachableServerFailWithCodeOne() throws Exception {
        // An empty tag id is expected to come back without an ad, giving code 1.
        load("");
        assertEquals(Collections.singletonList("failed 1"), listener.events);

        listener.events.clear();
        // The test expects this code 0 reply without bids to fail like no fill, also with code 1.
        server.nextAnswer = NO_BID;
        load("banner_tag");
        assertEquals(Collections.singletonList("failed 1"), listener.events);

        listener.events.clear();
        // With the server down the request fails at the network level, yet the expected code is
        // still 1.
        server.stop();
        try {
            load("banner_tag");
        } finally {
            // Restarting in finally keeps the server up for the remaining tests and for
            // stopServer, even when the load times out.
            server = AdServer.start(AdServer.PORT);
        }
        assertEquals(Collections.singletonList("failed 1"), listener.events);
    }

    @Test
    public void viewShowsTheMarkupAtItsSizeAndReportsOneImpression() throws Exception {
        BannerAd ad = load("banner_tag");
        AdEvents opened = new AdEvents();
        // The opened event is expected through PanAds.mListener, so a fresh recorder there keeps
        // it apart from the loaded event already in listener.
        PanAds.mListener = opened;

        FrameLayout view = ad.getView();
        int width = PanAds.dpToPx(app, 320);
        int height = PanAds.dpToPx(app, 50);
        // xxhdpi has density 3, so dpToPx gives 320 × 3 + 0.5 = 960.5, truncated to 960; the
        // height becomes 150 the same way.
        assertEquals(960, width);
        FrameLayout webLayout = view.findViewById(R.id.web_layout);
        WebView webView = view.findViewById(R.id.web_view);
        assertEquals(width, webLayout.getLayoutParams().width);
        assertEquals(height, webLayout.getLayoutParams().height);
        assertEquals(width, webView.getLayoutParams().width);
        assertEquals(height, webView.getLayoutParams().height);
        String markup = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(markup, markup.contains("market://details?id=com.md.fashion.battle.catwalk.queen"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Attaching, detaching and attaching again must still yield only one impression and one
        // opened event.
        content.addView(view);
        content.removeView(view);
        content.addView(view);
        AdEvents.await(() -> !server.hits.isEmpty());
        // The pause gives a second impression time to arrive, so the size check below can catch a
        // duplicate.
        Thread.sleep(300);
        assertEquals(Collections.singletonList("opened"), opened.events);
        assertEquals(1, server.hits.size());
        assertTrue(server.hits.get(0), server.hits.get(0).startsWith("/imp?id="));

        // Counting Volley's network threads before destroy lets the wait below confirm that
        // destroy stops a request queue.
        long threads = AdEvents.networkDispatchers();
        ad.destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals(0, view.getChildCount());
        AdEvents.await(() -> AdEvents.networkDispatchers() < threads);
    }

    @Test
    public void aBidWithEmptyTrackerListsShowsAndOpensStoreLinks() {
        // Empty tracker lists must not stop the ad from loading or from handling a store link.
        server.nextAnswer = NO_TRACKERS;
        FrameLayout view = load("banner_tag").getView();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.<FrameLayout>findViewById(android.R.id.content).addView(view);

        WebView webView = view.findViewById(R.id.web_view);
        String market = "market://details?id=x";
        // Returning true means the ad took the market link itself; the test expects a click event
        // and a started activity for it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, market));
        assertEquals(Arrays.asList("loaded", "clicked"), listener.events);
        assertEquals(market, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeLinksCountAsClicksAndOtherLinksStayInTheWebView() {
        BannerAd ad = load("banner_tag");
        WebView webView = ad.getView().findViewById(R.id.web_view);
        listener.events.clear();

        String market = "market://details?id=com.md.fashion.battle.catwalk.queen";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, market));
        assertEquals(Collections.singletonList("clicked"), listener.events);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(market, intent.getDataString());
        // The ad was built with the Application, not an Activity, so the view intent needs
        // FLAG_ACTIVITY_NEW_TASK to start.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        AdEvents.await(() -> !server.hits.isEmpty());
        // The click tracker hit is expected under /clk, as impressions came under /imp.
        assertTrue(server.hits.get(0), server.hits.get(0).startsWith("/clk?id="));

        // Other links return false, so the WebView loads them itself and no click event or
        // activity follows.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.test/"));
        assertEquals(Arrays.asList("clicked"), listener.events);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
