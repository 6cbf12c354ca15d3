package org.sytavik.wbpalmstar.platform.mam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

// The terminal's authorization by its 16-digit auth password, or by an application whose form
// PolicyInfoActivity shows; a pending application is polled.
public final class PolicyActivity extends AuthActivity implements PolicyScreen, View.OnClickListener {

    EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout("platform_policy_main");
        this.passwordEdit = (EditText) find("platform_policy_password");
        find("platform_policy_confirm").setOnClickListener(new PasswordConfirmClickListener(this));
        find("platform_policy_apply").setOnClickListener(this);
        start();
    }

    // authorized: check the AuthSid; application pending: poll; else the user's password or application
    private void start() {
        // Authorized is checked first, so the waiting flag is not read then.
        if (getState() == 2) {
            onAuthSuccess();
        } else if (isWaiting()) {
            continueAuthPolling();
        }
    }

    // the apply button
    @Override
    public void onClick(View v) {
        new PolicyFormTask(this).execute();
    }

    @Override
    public void retry() {
        // Retry reruns start(), so a pending application is polled again.
        this.passwordEdit.setText("");
        start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code; only a result 1 finishes this screen, passing the data on.
        PolicyInfoActivity.handOn(this, data);
    }

    void onAuthSuccess() {
        new PolicyAuthSidTask(this).execute();
    }

    void onAuthPending() {
        showDialog(PolicyInfoActivity.PENDING, null);
    }

    /**
     * The same flag start() reads.
     */
    boolean isWaitingAuth() {
        return isWaiting();
    }

    void continueAuthPolling() {
        new PolicyAuthPollTask(this).execute();
    }

    void showResult(String message, int mode, String authorizeId) {
        showDialog(message, new PolicyResultListener(this, mode, authorizeId));
    }
}
