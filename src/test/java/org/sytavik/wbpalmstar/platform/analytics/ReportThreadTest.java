/*
 * Drives the report thread that the main activity creates. Queued usage records must reach the
 * server exactly once and leave their queues only after delivery. A crash line in the device log
 * file must be sent, and with no network a dialog must open the wireless settings. Published
 * updates must show a dialog, resume a cut download and install, or download silently on Wi-Fi.
 * Sign-in must wait for an approve or deny. Each test launches a fresh activity.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.sytavik.wbpalmstar.TestSupport;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.engine.EngineStrings;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ReportThreadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences store the app writes its download and sign-in state into, so
     * the assertions read the app's own keys.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(AnalyticsConstants.PREFS_NAME, 0);
    private PlatformServer server;
    private ActivityController<EBrowserActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        server = PlatformServer.start(TestSupport.PORT);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
        // errorReportEnabled is static, so it is reset here and only the crash test runs with it
        // on.
        EBrowserActivity.errorReportEnabled = false;
    }

    private ReportThread launch() {
        controller = Robolectric.buildActivity(EBrowserActivity.class).setup();
        // The report thread is reached through the activity's analytics field, so it exists only
        // after setup has run onCreate.
        return controller.get().analytics.reportThread;
    }

    /**
     * Counts records by prefix. Their first field is a type: here 2 for events, 3 for timed
     * events, 4 for the session, 5 for crashes, and 6 and 7 for page starts and ends.
     */
    private int received(String prefix) {
        int n = 0;
        for (String record : server.records()) {
            n += record.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private void setNetwork(NetworkInfo network) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
    }

    private Intent awaitStartedActivity() throws Exception {
        final Intent[] started = new Intent[1];
        // The array lets the lambda keep the intent it polled, because getNextStartedActivity
        // removes the intent it returns.
        TestSupport.await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void usageRecordsReachTheServerOnceEach() throws Exception {
        ReportThread thread = launch();
        AnalyticsManager analytics = thread.analytics;
        analytics.logEvent("share", Collections.singletonMap("to", "wx"));
        analytics.startEvent("play", "song", null);
        analytics.endEvent("play", "song");
        analytics.addWebview("home", "", 1, 2);
        analytics.addEndView("home", 1);
        thread.startReporting();
        // The wait needs each of the four records exactly once and every queue empty.
        TestSupport.await(() -> received("2;share;") + received("3;play;song;1;") + received("6;home;home;") + received("7;home;1;") == 4
                && analytics.pendingEvents.isEmpty() && thread.pageStats.isEmpty() && analytics.startViews.isEmpty());
        // One session record and one share record mean the flush sent nothing twice.
        assertEquals(1, received("4;a1b2c3d4e5f6;"));
        assertTrue(received("2;share;") == 1 && analytics.endViews.isEmpty());
    }

    @Test
    public void aRecordLeavesItsQueueOnlyOnceTheServerTookIt() throws Exception {
        ReportThread thread = launch();
        TestSupport.await(() -> received("4;") == 1);
        server.stop();
        thread.analytics.logEvent("offline", null);
        thread.startReporting();
        // The server is down, so the send fails. Idling the thread's own looper runs that attempt
        // to its end before the queue is checked.
        shadowOf(thread.looper).idle();
        assertEquals(1, thread.analytics.pendingEvents.size());
        // A new server on the same port lets the second startReporting deliver the event once and
        // empty the queue.
        server = PlatformServer.start(TestSupport.PORT);
        thread.startReporting();
        TestSupport.await(() -> received("2;offline;") == 1 && thread.analytics.pendingEvents.isEmpty());
    }

    @Test
    public void aCrashInTheDeviceLogIsReported() throws Exception {
        // The app reads the device log from the file named by LOGCAT_FILE. The two lines are an
        // AndroidRuntime exception and one stack frame.
        Files.write(Paths.get(System.getenv("LOGCAT_FILE")), ("12-12 10:00:00.123 E/AndroidRuntime( 123): java.lang.RuntimeException: boom\n"
                + "12-12 10:00:00.124 E/AndroidRuntime( 123): \tat org.sytavik.wbpalmstar.engine.EBrowserActivity.onCreate(EBrowserActivity.java:30)\n").getBytes("UTF-8"));
        EBrowserActivity.errorReportEnabled = true;
        launch();
        TestSupport.await(() -> received("5;") == 1);
        String record = server.records().get(server.records().size() - 1);
        assertTrue(record, record.contains("java.lang.RuntimeException: boom"));
    }

    @Test
    public void withoutNetworkTheConfirmDialogOpensTheWirelessSettings() throws Exception {
        server.stop();
        server = null;
        // With no server and no active network, the launch shows the connection dialog.
        setNetwork(null);
        launch();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(EngineStrings.dialogMessage, message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handling is posted, so the looper is idled before the started settings
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void anUpdateCutMidwayIsRetriedFromItsOffsetAndInstalled() throws Exception {
        // publish takes a version, a forced flag, notes, a file name, a size of 300000 and a cut
        // point of 100000 bytes.
        server.publish("2.0", false, "修复了一些问题", "app.apk", 300000, 100000);
        ReportThread thread = launch();
        TestSupport.await(() -> thread.updateDialog != null && thread.updateDialog.isShowing());
        assertEquals("修复了一些问题|更新|以后再说", thread.contentView.getText() + "|" + thread.leftButton.getText() + "|" + thread.rightButton.getText());
        thread.leftButton.performClick();
        // State 2 is the failed-download state. The preferences keep downloaded at 100000 and
        // downloadMode 1, so the retry resumes from that offset.
        TestSupport.await(() -> thread.dialogState == 2);
        assertEquals("重试|取消", thread.leftButton.getText() + "|" + thread.rightButton.getText());
        assertEquals(100000, prefs.getInt("downloaded", 0));
        assertEquals(1, prefs.getInt("downloadMode", 0));
        thread.leftButton.performClick();
        Intent installer = awaitStartedActivity();
        File file = new File(ReportThread.getDownloadPath(thread.info.url));
        assertEquals(Uri.fromFile(file), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Every byte i must equal i % 251, so the cut part and the resumed part must line up
        // exactly at offset 100000.
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(300000, bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            assertEquals((byte) (i % 251), bytes[i]);
        }
        assertEquals(300000, thread.progressBar.getProgress());
        assertEquals(300000, thread.progressBar.getMax());
        assertEquals(2, prefs.getInt("downloadMode", 0));
        assertFalse(thread.updateDialog.isShowing());
    }

    @Test
    public void aForcedUpdateOffersOnlyUpdateOrExit() throws Exception {
        server.publish("2.0", true, "必须更新", "app.apk", 1000, 0);
        ReportThread thread = launch();
        TestSupport.await(() -> thread.updateDialog != null && thread.updateDialog.isShowing());
        assertEquals("更新|退出", thread.leftButton.getText() + "|" + thread.rightButton.getText());
        thread.rightButton.performClick();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void onWifiAnUnforcedUpdateDownloadsSilently() throws Exception {
        // On a connected Wi-Fi network an unforced update skips the dialog, and the installer
        // still gets the full 5000-byte file.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        server.publish("2.0", false, "后台下载", "silent.apk", 5000, 0);
        ReportThread thread = launch();
        Intent installer = awaitStartedActivity();
        assertEquals(5000, new File(installer.getData().getPath()).length());
        assertNull(thread.updateDialog);
    }

    @Test
    public void signInWaitsForApprovalAndADeniedOneRetries() throws Exception {
        ReportThread thread = launch();
        thread.analytics.login("张三", "123456");
        TestSupport.await(() -> prefs.getBoolean("waiting", false));
        assertEquals("认证信息审核中，请耐心等待", message(ShadowAlertDialog.getLatestAlertDialog()));
        String first = prefs.getString("auditSid", null);
        server.deny(first, "资料不全");
        // The approval poll is a timer on the main looper, so ten seconds of looper time let it
        // ask the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestSupport.await(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals("认证失败，失败原因：资料不全"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the denial sends a new application, seen as waiting set again under an
        // auditSid different from the denied one.
        TestSupport.await(() -> prefs.getBoolean("waiting", false) && !first.equals(prefs.getString("auditSid", first)));
        server.approve(prefs.getString("auditSid", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestSupport.await(() -> prefs.getInt("authState", 0) == 2 && !thread.waitDialog.isShowing() && !thread.progressDialog.isShowing());
        assertFalse(prefs.getString("accessToken", "").isEmpty());
        assertFalse(prefs.getBoolean("waiting", true));
    }
}
