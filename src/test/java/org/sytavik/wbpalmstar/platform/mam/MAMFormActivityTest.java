/*
 * Drives MAMFormActivity for terminal T1 and app A1 against the platform server. In Active mode
 * the form's wheel picks a department, an empty form is refused, and the filled form is sent. A
 * wrong code then keeps state 1, while the right code finishes with result 1, the saved authSid
 * and the static callback. In Passive mode the 16-digit password leads to state 2, and a relaunch
 * goes straight to the status check. An HTML page on the server's port leads to the retry dialog.
 */
package org.sytavik.wbpalmstar.platform.mam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.sytavik.wbpalmstar.TestSupport.await;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.wbpalmstar.TestSupport;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsManager;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MAMFormActivityTest {
    private PlatformServer server;
    private MAMFormActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        server = PlatformServer.start(TestSupport.PORT);
        // The app key is a static set directly instead of by launching the main activity. It and
        // the static callback are cleared in tear-down.
        AnalyticsManager.appKey = "a1b2c3d4e5f6";
    }

    @After
    public void tearDown() {
        server.stop();
        AnalyticsManager.appKey = null;
        MAMFormActivity.callback = null;
    }

    private void launch(String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MAMFormActivity.class)
                .putExtra("termId", "T1").putExtra("appId", "A1").putExtra("authMode", mode).putExtra("strictMode", false);
        activity = Robolectric.buildActivity(MAMFormActivity.class, intent).setup().get();
    }

    private void click(String id) {
        activity.find(id).performClick();
    }

    // Waits for a dialog showing text.
    private static void awaitDialog(final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && shadowOf(d).getMessage().toString().contains(text);
            }
        });
    }

    private void awaitShown(final String id) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.find(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    private static void clickResult() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog posts the click
    }

    @Test
    public void activeFormPickedOptionCodeAndResult() throws Exception {
        launch("Active");
        awaitShown("platform_mam_form_view");
        LinearLayout form = (LinearLayout) activity.find("platform_mam_form");
        // Child 3 is the department wheel, and children 1 and 5 are the name and mobile inputs. A
        // scroll followed by a fling with negative velocity turns the wheel to the option read
        // below.
        WheelView wheel = (WheelView) form.getChildAt(3);
        WheelGestureListener gestures = new WheelGestureListener(wheel);
        gestures.onScroll(null, null, 0, 5);
        gestures.onFling(null, null, 0, -4000);
        // Each pass moves the clock 16 ms and runs one looper task. The bound of 500 passes stops
        // a wheel that never settles.
        for (int i = 0; wheel.scrollingPerformed && i < 500; i++) { // until the fling settles
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        List<?> values = activity.readForm(form);
        assertEquals("dept=行政部", values.get(1).toString());
        assertFalse(wheel.scrollingPerformed);

        click("platform_mam_submit"); // empty fields: refused
        awaitDialog("申请未通过");
        ((EditText) form.getChildAt(1)).setText("张三");
        ((EditText) form.getChildAt(5)).setText("13800000000");
        click("platform_mam_submit");
        awaitShown("platform_mam_verify_view");
        List<PlatformServer.Application> apps = server.applications();
        PlatformServer.Application app = apps.get(apps.size() - 1);
        assertEquals("行政部", app.fields.get("dept"));
        assertEquals(app.auditSid, activity.getSaved("auditSid"));

        EditText code = (EditText) activity.find("platform_mam_code");
        // Always a wrong code: 111111 if the real one is 000000, otherwise 000000.
        code.setText(app.code.equals("000000") ? "111111" : "000000");
        click("platform_mam_verify");
        awaitDialog("审核中");
        assertEquals(1, activity.getState());

        final boolean[] finished = new boolean[1];
        // The callback is set only now, so it fires for the success path alone.
        MAMFormActivity.callback = new AuthCallback() {
            public void onFinish() {
                finished[0] = true;
            }
        };
        code.setText(app.code);
        click("platform_mam_verify");
        awaitDialog("完成了身份认证");
        clickResult();
        // After the result button, the activity has set result 1 and an authorizeID equal to the
        // authSid it saved.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1, result.getIntExtra("result", 0));
        assertEquals(activity.getSaved("authSid"), result.getStringExtra("authorizeID"));
        assertTrue(finished[0] && activity.isFinishing());
    }

    @Test
    public void passivePasswordThenRestartChecksStatus() throws Exception {
        // The server accepts this 16-digit password for T1. The 5-digit one is refused at once
        // with a toast.
        server.setAuthPassword("T1", "1234567890123456");
        launch("Passive");
        assertEquals(View.VISIBLE, activity.find("platform_mam_password_view").getVisibility());
        activity.passwordInput.setText("12345");
        click("platform_mam_password_ok");
        assertEquals("认证密码必须为16位数字!", ShadowToast.getTextOfLatestToast());
        activity.passwordInput.setText("1234567890123456");
        click("platform_mam_password_ok");
        awaitDialog("完成了身份认证");
        assertEquals(2, activity.getState());
        clickResult();

        // The second launch finds state 2 saved and only checks the status, so it reaches the
        // success dialog with no password.
        launch("Passive"); // state 2: the status check alone
        awaitDialog("完成了身份认证");
    }

    @Test
    public void passivePasswordUnreadableReplyOffersRetry() throws Exception {
        server.stop();
        // servePage binds the same port, so the platform server stops first. The page is stopped
        // in finally, so a failed wait still frees the port.
        HttpServer page = TestSupport.servePage();
        try {
            launch("Passive");
            activity.passwordInput.setText("1234567890123456");
            click("platform_mam_password_ok");
            awaitDialog("认证失败，是否重新认证？");
        } finally {
            page.stop(0);
        }
    }
}
