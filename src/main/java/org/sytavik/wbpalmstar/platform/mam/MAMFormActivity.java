/*
 * Starts from the saved authState. 2 runs the status check, 1 shows the verify view, and anything
 * else lets authMode pick the password view, the form fetch or the status check. Network work goes
 * through runTask, which shows the progress dialog and starts a plain Thread; results come back as
 * Messages to handler. handler is created before any task starts, so a runnable finds it set. show
 * keeps exactly one of the three views visible.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;

// One screen that gets the terminal authorized: the application form (Active), the 6-digit code
// sent for the application, or the terminal's auth password (Passive); FormMessageHandler
// handles what its runnables send.
public class MAMFormActivity extends AuthActivity {
    /**
     * Static: one value for all instances, and it stays set after the activity finishes.
     */
    public static AuthCallback callback;

    FormMessageHandler handler;
    EditText passwordInput;
    LinearLayout formLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before start or any task can run.
        this.handler = new FormMessageHandler(this);
        setLayout("platform_mam_form_layout");
        this.formLayout = (LinearLayout) find("platform_mam_form");
        this.passwordInput = (EditText) find("platform_mam_password");
        find("platform_mam_submit").setOnClickListener(new ActionClickListener(this));
        find("platform_mam_verify").setOnClickListener(
                new VerifyCodeClickListener(this, (EditText) find("platform_mam_code")));
        find("platform_mam_password_ok").setOnClickListener(new AuthPasswordClickListener(this));
        int state = getState();
        if (state == 2) {
            onAuthSuccess();
        } else if (state == 1) {
            showVerifyView();
        } else {
            // e.g. "Passive" gives 2, "Active" gives 1, and a missing or other value gives 0.
            start("Passive".equals(this.authMode) ? 2 : "Active".equals(this.authMode) ? 1 : 0);
        }
    }

    // Shows one of the form, verify and password views.
    private void show(String name) {
        // Each name is an id name in the layout; every view other than the named one is set to
        // GONE.
        String[] views = {"platform_mam_form_view", "platform_mam_verify_view", "platform_mam_password_view"};
        for (String view : views) {
            find(view).setVisibility(view.equals(name) ? View.VISIBLE : View.GONE);
        }
    }

    void runTask(Runnable task) {
        // The dialog is shown before the thread starts, so it is already up when the result
        // arrives.
        showProgress(null);
        new Thread(task).start();
    }

    // 2 the password view, 1 the form, 0 the status check
    void start(int mode) {
        if (mode == 2) {
            show("platform_mam_password_view");
        } else if (mode == 1) {
            runTask(new FormFetchRunnable(this));
        } else {
            // Mode 0 has no view of its own and goes straight to the status check.
            onAuthSuccess();
        }
    }

    void showVerifyView() {
        show("platform_mam_verify_view");
    }

    void onAuthSuccess() {
        runTask(new AuthStatusRunnable(this));
    }

    void showResult(String message, int mode, String authSid) {
        showDialog(message, new ResultDialogListener(this, mode, authSid));
    }

    /**
     * Kept both in the field and under "authSid" in the shared preferences.
     */
    void saveAuthSid(String authSid) {
        this.authSid = authSid;
        putSaved("authSid", authSid);
    }

    void showAuditPending() {
        showDialog("您的申请正在审核中，请耐心等待！", null);
    }

    void showForm(JSONArray fields) {
        try {
            buildForm(this.formLayout, fields);
            show("platform_mam_form_view");
        } catch (JSONException e) {
            // A malformed field is handled as message 2, the same as a failed fetch.
            this.handler.sendEmptyMessage(2);
        }
    }
}
