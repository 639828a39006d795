package com.dorbedor.ads;

import android.app.Application;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/** Runs a test class against the stand-in ad server, with PanAds pointed at it. */
public abstract class AdServerTest {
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
