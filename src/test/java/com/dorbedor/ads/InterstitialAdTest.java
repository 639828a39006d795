/*
 * Checks InterstitialAd and the InterActivity it launches against the AdServer that AdServerTest
 * runs: the interstitial bid request, no-fill and destroy behaviour, display of the markup, the
 * five-second skip countdown, a single close, and impression and click reports. The show helper
 * plays the host app, taking the Intent that show starts and building InterActivity from it, since
 * Robolectric does not launch started activities by itself.
 */
package com.dorbedor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class InterstitialAdTest extends AdServerTest {
    private InterstitialAd load(String tagId) {
        InterstitialAd ad = new InterstitialAd(app);
        // An empty ifa and a 0.01 floor; only the tag id changes between tests.
        ad.setAdId(tagId, "", 0.01);
        ad.setAdListener(listener);
        ad.loadAd();
        AdEvents.await(() -> !listener.events.isEmpty());
        return ad;
    }

    /** Loads an ad, shows it from an activity and starts the InterActivity that show asked for. */
    private ActivityController<InterActivity> show() {
        InterstitialAd ad = load("inter_tag");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad.show(activity);
        // show is expected to start InterActivity from the given activity; the ad content travels
        // through the PanAds statics rather than the Intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InterActivity.class, intent).setup();
    }

    @Test
    public void loadPostsAnInterstitialRequestAndHearsLoaded() throws Exception {
        InterstitialAd ad = load("inter_tag");

        assertTrue(ad.isLoaded());
        assertEquals(Collections.singletonList("loaded"), listener.events);
        JSONObject imp = new JSONObject(server.bidRequests.get(0)).getJSONArray("imp").getJSONObject(0);
        assertEquals(1, imp.getInt("instl"));
        assertEquals(320, imp.getJSONObject("banner").getInt("w"));
        // An interstitial asks for a 320 by 480 dp slot with instl 1, against the banner's 320 by
        // 50 with instl 0.
        assertEquals(480, imp.getJSONObject("banner").getInt("h"));
        assertEquals("inter_tag", imp.getString("tagid"));
    }

    @Test
    public void noFillFailsAndDestroyDropsTheAdAndAPendingLoad() throws Exception {
        // As with banners, an empty tag id is expected to fail with code 1 and leave isLoaded
        // false.
        InterstitialAd empty = load("");
        assertFalse(empty.isLoaded());
        assertEquals(Collections.singletonList("failed 1"), listener.events);

        listener.events.clear();
        server.nextAnswer = NO_BID;
        assertFalse(load("inter_tag").isLoaded());
        assertEquals(Collections.singletonList("failed 1"), listener.events);

        InterstitialAd ad = load("inter_tag");
        // The thread count before destroy lets the wait confirm that destroy also shuts down a
        // request queue.
        long threads = AdEvents.networkDispatchers();
        ad.destroy();
        assertFalse(ad.isLoaded());
        AdEvents.await(() -> AdEvents.networkDispatchers() < threads);

        // This ad is destroyed right after loadAd, before any answer can arrive.
        InterstitialAd pending = new InterstitialAd(app);
        pending.setAdId("inter_tag", "", 0.01);
        pending.loadAd();
        pending.destroy();
        // Half a second lets the answer come back and the main looper deliver it; a destroyed ad
        // must still not report loaded.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pending.isLoaded());
    }

    @Test
    public void aBidWithEmptyTrackerListsShows() {
        server.nextAnswer = NO_TRACKERS;
        show();
        // Empty tracker lists leave the impression and click statics as empty strings rather than
        // null.
        assertEquals("", PanAds.mShow);
        assertEquals("", PanAds.mClick);
        assertEquals(Arrays.asList("loaded", "opened"), listener.events);
    }

    @Test
    public void showDisplaysTheMarkupCountsDownAndClosesOnce() {
        ActivityController<InterActivity> controller = show();
        InterActivity activity = controller.get();

        WebView webView = activity.findViewById(R.id.web_view);
        // InterActivity is expected to load exactly the markup that show stored in PanAds.mAdm.
        assertEquals(PanAds.mAdm, shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertTrue(PanAds.mAdm.contains("market://details?id=com.md.fashion.battle.catwalk.queen"));
        assertEquals(PanAds.dpToPx(activity, 320), webView.getLayoutParams().width);
        // 480 dp at xxhdpi density 3 is 1440 px, matching the requested interstitial height.
        assertEquals(1440, webView.getLayoutParams().height);

        TextView skip = activity.findViewById(R.id.skip);
        View close = activity.findViewById(R.id.close);
        // The countdown starts at 5 with the close button hidden, so an early click is expected to
        // do nothing.
        assertEquals(activity.getString(R.string.skip_test, "5"), skip.getText().toString());
        assertEquals(View.GONE, close.getVisibility());
        close.performClick();
        assertFalse(activity.isFinishing());
        // Each simulated second lowers the shown count by one, from 4 down to 0, while close stays
        // hidden.
        for (int left = 4; left >= 0; left--) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(activity.getString(R.string.skip_test, left + ""), skip.getText().toString());
        }
        assertEquals(View.GONE, close.getVisibility());
        // One more second replaces the counter with the close button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, skip.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());

        // Back is expected to be ignored even after the countdown; only the close button finishes
        // the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        close.performClick();
        assertTrue(activity.isFinishing());
        // Destroying after finish must add closed exactly once, after loaded and opened.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("loaded", "opened", "closed"), listener.events);
    }

    @Test
    public void resumeReportsOneImpressionAndStoreLinksReportTheClick() throws Exception {
        ActivityController<InterActivity> controller = show();
        // A pause and resume must still yield one impression; a duplicate would take index 1,
        // where the click hit is expected below.
        controller.pause().resume();
        AdEvents.await(() -> !server.hits.isEmpty());
        assertEquals(Arrays.asList("loaded", "opened"), listener.events);
        // Hits hold paths, so the tracker URL is compared from /imp on.
        assertEquals(PanAds.mShow.substring(PanAds.mShow.indexOf("/imp")), server.hits.get(0));

        WebView webView = controller.get().findViewById(R.id.web_view);
        String market = "market://details?id=com.md.fashion.battle.catwalk.queen";
        // A store link is handled by the ad: a view intent started from InterActivity and a click
        // report to PanAds.mClick.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, market));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(market, intent.getDataString());
        AdEvents.await(() -> server.hits.size() == 2);
        assertEquals(PanAds.mClick.substring(PanAds.mClick.indexOf("/clk")), server.hits.get(1));
        // An ordinary http link stays in the WebView and adds no event.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.test/"));
        assertEquals(Arrays.asList("loaded", "opened", "clicked"), listener.events);
    }
}
