package com.dorbedor.ads;

import android.app.Application;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/** Runs a test class against the stand-in ad server, with PanAds pointed at it. */
public abstract class AdServerTest {
    /** Code 0 with no bid in the one seat, as an ad server may answer when nothing clears the floor. */
    protected static final String NO_BID = "{\"code\":0,\"data\":{\"seatbid\":[{\"bid\":[]}]}}";
    /** One bid whose tracker lists are empty. */
    protected static final String NO_TRACKERS = "{\"code\":0,\"data\":{\"seatbid\":[{\"bid\":[{\"adm\":"
            + "\"<a href='market://details?id=x'>ad</a>\",\"ext\":{\"imptrackers\":[],\"clktrakcers\":[]}}]}]}}";
    protected static AdServer server;
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final AdEvents listener = new AdEvents();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AdServer.start(AdServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        PanAds.init(app);
        PanAds.mListener = null;
        server.bidRequests.clear();
        server.hits.clear();
    }
}
