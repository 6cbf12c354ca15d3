/*
 * Launches the main activity and checks three things: its title is the content view's first child,
 * the analytics app key is set, and the first record the server receives is a type-4 record
 * carrying that key.
 */
package org.sytavik.wbpalmstar.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.sytavik.wbpalmstar.TestSupport;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsManager;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class EBrowserActivityTest {
    private PlatformServer server;
    private ActivityController<EBrowserActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        this.server = PlatformServer.start(TestSupport.PORT);
    }

    @After
    public void tearDown() {
        if (this.controller != null) {
            // The activity is taken down before the server stops; controller is still null only if
            // setup threw before it was assigned.
            this.controller.pause().stop().destroy();
        }
        this.server.stop();
    }

    @Test
    public void startShowsTheScreenAndOpensTheSession() throws Exception {
        this.controller = Robolectric.buildActivity(EBrowserActivity.class).setup();
        EBrowserActivity activity = this.controller.get();
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("移动平台", ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals("a1b2c3d4e5f6", AnalyticsManager.appKey);
        // The session record is sent off the main thread. await idles the looper until at least
        // one record has arrived, and then only the first record is checked.
        TestSupport.await(() -> !this.server.records().isEmpty());
        assertTrue(this.server.records().get(0).startsWith("4;a1b2c3d4e5f6;"));
    }
}
