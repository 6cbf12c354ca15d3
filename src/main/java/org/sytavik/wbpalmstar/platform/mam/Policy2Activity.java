/*
 * onCreate wires the password and apply buttons, then start decides whether to check the AuthSid
 * at once; otherwise the screen waits for the user. Each network step is an AsyncTask started from
 * here. Results are shown through showResult with a PolicyResultListener, or handed on from
 * PolicyInfoActivity in onActivityResult.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

// PolicyActivity's screen through its own tasks. Policy2 has no poll task: authorized or with an
// application pending, it checks the AuthSid, which tells whether the application is still under review.
public final class Policy2Activity extends AuthActivity implements PolicyScreen, View.OnClickListener {

    EditText passwordEdit;

    /**
     * Holds the verifying ProgressDialog that onAuthSuccess shows; this is the only reference to
     * it.
     */
    Dialog authDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout("platform_policy_main");
        this.passwordEdit = (EditText) find("platform_policy_password");
        find("platform_policy_confirm").setOnClickListener(new Policy2PasswordClickListener(this));
        find("platform_policy_apply").setOnClickListener(this);
        // If the state is neither authorized nor waiting, nothing starts here.
        start();
    }

    private void start() {
        // Unlike PolicyActivity, a pending application also goes to the AuthSid check instead of a
        // poll.
        if (getState() == 2 || isWaiting()) {
            onAuthSuccess();
        }
    }

    // the apply button
    @Override
    public void onClick(View v) {
        // Each tap runs a new form task.
        new Policy2FormTask(this).execute();
    }

    @Override
    public void retry() {
        // Clears the password and runs start again, so a state saved in the meantime is checked.
        this.passwordEdit.setText("");
        start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result of 1 ends this screen; any other result leaves it open.
        PolicyInfoActivity.handOn(this, data);
    }

    void onAuthSuccess() {
        this.authDialog = ProgressDialog.show(this, null, "正在验证身份...");
        new Policy2AuthSidTask(this).execute();
    }

    void onAuthPending() {
        showDialog(PolicyInfoActivity.PENDING, null);
    }

    void showResult(String message, int mode, String authorizeId) {
        showDialog(message, new PolicyResultListener(this, mode, authorizeId));
    }
}
