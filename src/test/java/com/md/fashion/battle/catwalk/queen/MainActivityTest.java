/*
 * Starts MainActivity through Robolectric and checks what it shows and starts. It checks the page
 * it loads and the file chooser it hands requests to. It then waits for the banner and
 * interstitial to arrive from the ad server.
 */
package com.md.fashion.battle.catwalk.queen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dorbedor.ads.AdEvents;
import com.dorbedor.ads.AdServerTest;
import com.dorbedor.ads.InterActivity;
import com.galrorex.wellwebview.WellWebViewFileChooser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import web.chooser.client.ChooserCallbackHolder;

/** Starts the app in its host here, Robolectric, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AdServerTest {
    @Test
    public void startShowsThePageTheBannerAndTheInterstitialAndHandsOnFileRequests() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        FrameLayout layout = activity.findViewById(R.id.main_layout);
        WebView page = activity.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());

        ValueCallback<Uri[]> callback = uris -> { };
        // A true return means the activity takes the request itself rather than letting the
        // WebView cancel it.
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, null));
        assertSame(callback, ChooserCallbackHolder.callback);
        // This takes the chooser intent off the started queue, so the next poll below can only
        // find a later activity.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(WellWebViewFileChooser.class.getName(), chooser.getComponent().getClassName());

        Intent[] inter = new Intent[1];
        // Each poll takes its intent off the queue, so the first one found is kept in the array;
        // without that, a later check would see null and the wait would never end.
        AdEvents.await(() -> layout.getChildCount() == 2
                && (inter[0] != null || (inter[0] = shadow.getNextStartedActivity()) != null));
        assertEquals(InterActivity.class.getName(), inter[0].getComponent().getClassName());
        // Index 0 holds the page and index 1 the banner.
        WebView banner = layout.getChildAt(1).findViewById(R.id.web_view);
        String markup = shadowOf(banner).getLastLoadDataWithBaseURL().data;
        // The server builds banner markup as "Ad " plus the request's tagid.
        assertTrue(markup, markup.contains("Ad catwalk_banner"));
        // One request comes from the banner and one from the interstitial.
        assertEquals(2, server.bidRequests.size());
        controller.pause().stop().destroy();
    }
}
