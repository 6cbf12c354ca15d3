/*
 * Launches the main activity, then starts the push service through AnalyticsManager with 1 and
 * builds the service from the exact intent the app sent. Once the first poll succeeds, two
 * messages are queued on the server and HeartbeatTask is run by hand four times. The test checks
 * the interval after each run, that both messages became notifications, and that a start with 0
 * makes the service stop itself. Tear-down clears AnalyticsManager's static context and key as
 * well as the activity and server.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.sytavik.wbpalmstar.TestSupport;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import platformserver.PlatformServer;

// The app starts the push service, which polls the server, shows messages and stretches its heartbeat.
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private PlatformServer server;
    private ActivityController<EBrowserActivity> app;
    private ServiceController<PushService> push;

    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        this.server = PlatformServer.start(TestSupport.PORT);
        this.app = Robolectric.buildActivity(EBrowserActivity.class).setup();
    }

    @After
    public void tearDown() {
        if (this.push != null) {
            this.push.destroy();
        }
        this.app.pause().stop().destroy();
        // These fields are static and outlive the activity, so they are cleared here instead of
        // being left for the next test.
        AnalyticsManager.appContext = null;
        AnalyticsManager.appKey = null;
        this.server.stop();
    }

    @Test
    public void showsMessagesStretchesHeartbeatAndStops() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AnalyticsManager.startPushService(1);
        Intent start = shadowOf(application).getNextStartedService();
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());
        // The service is built from the captured intent, so it sees the same extras the app set.
        // startId 1 here and 2 further down tell the two start commands apart.
        this.push = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        final PushService service = this.push.get();
        // the timer polls at once; the server answers, so the next beat is in 15 min
        TestSupport.await(() -> service.connected && service.heartbeatInterval == 900000L);
        this.server.push(AnalyticsManager.appKey, "消息一");
        this.server.push(AnalyticsManager.appKey, "消息二");
        HeartbeatTask beat = new HeartbeatTask(service);
        // The interval doubles on each beat, from 900000 to 1800000 to 3600000 to 7200000, and
        // then stays at 7200000. So 2 h is the ceiling.
        for (long interval : new long[] {1800000L, 3600000L, 7200000L, 7200000L}) {
            beat.run();
            assertEquals(interval, service.heartbeatInterval);
        }
        ShadowNotificationManager shown = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(2, shown.size());
        Notification first = shown.getAllNotifications().get(0);
        assertEquals("移动平台", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("消息一", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        AnalyticsManager.startPushService(0);
        // The second start intent goes to the same service instance. The command carrying 0 must
        // end in stopSelf, not in a destroy from outside.
        this.push.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
