/*
 * Runs PolicyActivity and Policy2Activity through the password, verification-code and
 * direct-approval flows, with PolicyInfoActivity collecting the applicant's fields. It also checks
 * the AuthSid after a restart. Every success ends on one dialog whose button finishes the activity
 * with result 1 and the saved authSid as authorizeID. The started field keeps the intent the
 * parent launched for a result, so the info activity's result can be handed back to the parent.
 * Tear-down stops the server and clears the static app key.
 */
package org.sytavik.wbpalmstar.platform.mam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.wbpalmstar.R;
import org.sytavik.wbpalmstar.TestSupport;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsConstants;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsManager;
import platformserver.PlatformServer;

// PolicyActivity, Policy2Activity and PolicyInfoActivity against the platform server stand-in.
@RunWith(RobolectricTestRunner.class)
public class PolicyActivityTest {
    /**
     * PASSWORD is the 16 digits the server is told to accept for TERM. MOBILE goes into the field
     * tagged mobileNo, so the verify message can be checked for it.
     */
    private static final String TERM = "term-1", PASSWORD = "1234567890123456", MOBILE = "13800138000";
    private PlatformServer server;
    private ShadowActivity.IntentForResult started;

    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        server = PlatformServer.start(TestSupport.PORT);
        AnalyticsManager.appKey = "a1b2c3d4e5f6";
    }

    @After
    public void tearDown() {
        server.stop();
        AnalyticsManager.appKey = null;
    }

    @Test
    public void passwordPolicy() throws Exception {
        password(PolicyActivity.class);
    }

    @Test
    public void passwordPolicy2() throws Exception {
        password(Policy2Activity.class);
    }

    @Test
    public void codeStrictPolicy() throws Exception {
        code(PolicyActivity.class, true);
    }

    @Test
    public void codePolicy2() throws Exception {
        code(Policy2Activity.class, false);
    }

    @Test
    public void directApprovedPolicy() throws Exception {
        direct(PolicyActivity.class, true);
    }

    @Test
    public void directDeniedPolicy2() throws Exception {
        direct(Policy2Activity.class, false);
    }

    // authorized before: an unreadable reply to the AuthSid check offers the retry
    @Test
    public void unreadableAuthSidPolicy2() throws Exception {
        // authState 2 records a past authorization, so the launch checks the AuthSid. The page on
        // the same port answers with HTML that is not JSON.
        prefs().edit().putInt("authState", 2).commit();
        server.stop();
        HttpServer page = TestSupport.servePage();
        try {
            launch(Policy2Activity.class, "Active", false);
            awaitDialog("认证失败，是否重新认证？");
        } finally {
            page.stop(0);
        }
    }

    // the 16-digit rule, direct auth, then a restart with the token checks the AuthSid
    private void password(Class<? extends Activity> type) throws Exception {
        server.setAuthPassword(TERM, PASSWORD);
        Activity activity = launch(type, "Active", false);
        EditText edit = activity.findViewById(R.id.platform_policy_password);
        edit.setText("123");
        activity.findViewById(R.id.platform_policy_confirm).performClick();
        assertEquals("认证密码必须为16位数字!", ShadowToast.getTextOfLatestToast());
        edit.setText(PASSWORD);
        activity.findViewById(R.id.platform_policy_confirm).performClick();
        assertAuthorized(activity);
        assertAuthorized(launch(type, "Active", false));
    }

    // the form, the verify view and back, a wrong code, the right one; the result reaches the caller
    private void code(Class<? extends Activity> type, boolean strict) throws Exception {
        Activity parent = launch(type, "Active", strict);
        PolicyInfoActivity info = submit(parent);
        View verify = info.findViewById(R.id.platform_policy_verify_view);
        TestSupport.await(() -> verify.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, info.infoLayout.getVisibility());
        assertTrue(((TextView) info.findViewById(R.id.platform_policy_verify_msg)).getText().toString().contains(MOBILE));
        info.findViewById(R.id.platform_policy_back).performClick();
        assertEquals(View.VISIBLE, info.infoLayout.getVisibility());
        assertEquals(View.GONE, verify.getVisibility());
        info.findViewById(R.id.platform_policy_submit).performClick();
        TestSupport.await(() -> verify.getVisibility() == View.VISIBLE);
        enterCode(info, "abcdef");
        // A wrong code gets a failed-check dialog in strict mode and a review dialog otherwise.
        // Either one is confirmed before the right code is entered.
        click(awaitDialog(strict ? "验证码校验失败" : "审核中"));
        enterCode(info, application().code);
        assertAuthorized(info);
        // The parent sees the result only once it is handed over; after that, its own result
        // carries 1.
        shadowOf(parent).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        assertTrue(parent.isFinishing());
        assertEquals(1, shadowOf(parent).getResultIntent().getIntExtra("result", 0));
    }

    // Direct: waits for the admin (one 10 s poll) or gets the retry dialog when denied
    private void direct(Class<? extends Activity> type, boolean approve) throws Exception {
        PolicyInfoActivity info = submit(launch(type, "Direct", false));
        long end = System.currentTimeMillis() + 15000L;
        // This loop polls the server's list with plain sleeps instead of await, so no main-looper
        // task runs before deny or approve is set.
        while (server.applications().isEmpty()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the application");
            }
            Thread.sleep(20L); // the main looper stays still: no poll yet
        }
        if (!approve) {
            // On denial the retry dialog appears, and the flow ends once it is confirmed.
            server.deny(application().auditSid, "资料不全");
            click(awaitDialog("认证失败，是否重新认证？"));
            return;
        }
        awaitDialog("正在等待授权...");
        // waiting set in preferences shows the app is polling. After approve, the success dialog
        // appears and waiting is cleared.
        TestSupport.await(() -> prefs().getBoolean("waiting", false));
        server.approve(application().auditSid);
        assertAuthorized(info);
        assertFalse(prefs().getBoolean("waiting", true));
    }

    private static <T extends Activity> T launch(Class<T> type, String mode, boolean strict) {
        // The intent carries only extras; buildActivity supplies the component, and appId reuses
        // TERM.
        Intent intent = new Intent().putExtra("termId", TERM).putExtra("appId", TERM)
                .putExtra("authMode", mode).putExtra("strictMode", strict);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // apply, the form handed to PolicyInfoActivity, filled in and submitted
    private PolicyInfoActivity submit(Activity parent) throws Exception {
        parent.findViewById(R.id.platform_policy_apply).performClick();
        // started is kept so the code flow can later return the info activity's result under the
        // request's intent.
        TestSupport.await(() -> (started = shadowOf(parent).getNextStartedActivityForResult()) != null);
        PolicyInfoActivity info = Robolectric.buildActivity(PolicyInfoActivity.class, started.intent).setup().get();
        // Every EditText gets a value: MOBILE for the one tagged mobileNo and a name for all the
        // others, so no field is left empty.
        for (int i = 0; i < info.infoLayout.getChildCount(); i++) {
            View view = info.infoLayout.getChildAt(i);
            if (view instanceof EditText) {
                ((EditText) view).setText("mobileNo".equals(view.getTag()) ? MOBILE : "张三");
            }
        }
        info.findViewById(R.id.platform_policy_submit).performClick();
        return info;
    }

    private static void enterCode(PolicyInfoActivity info, String code) {
        info.verifyCodeInput.setText(code);
        info.findViewById(R.id.platform_policy_verify).performClick();
    }

    private PlatformServer.Application application() {
        return server.applications().get(server.applications().size() - 1);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AnalyticsConstants.PREFS_NAME, 0);
    }

    private static AlertDialog awaitDialog(String text) throws Exception {
        TestSupport.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing AlertDialog whose message contains the text counts. Other dialog
            // types are skipped.
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(text);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handling is posted, so the main looper is idled before the caller checks
        // what the click did.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // "您已经完成了身份认证"; its button finishes with result 1 and the saved AuthSid
    private static void assertAuthorized(Activity activity) throws Exception {
        click(awaitDialog("您已经完成了身份认证"));
        assertTrue(activity.isFinishing());
        assertNotNull(prefs().getString("authSid", null));
        assertEquals(prefs().getString("authSid", null), shadowOf(activity).getResultIntent().getStringExtra("authorizeID"));
    }
}
