package org.sytavik.wbpalmstar.platform.mam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

// The application form PolicyActivity or Policy2Activity fetched; submitted, it is confirmed by the
// code sent to the user or, in Direct mode, by an admin's approval. Its result goes back to the caller.
public final class PolicyInfoActivity extends AuthActivity implements PolicyScreen {

    static final String PENDING = "您的申请正在审核中，请等待管理员审核！";

    LinearLayout infoLayout;

    EditText verifyCodeInput;

    int clickedViewId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout("platform_policy_info");
        this.infoLayout = (LinearLayout) find("platform_policy_form");
        this.verifyCodeInput = (EditText) find("platform_policy_code");
        find("platform_policy_submit").setOnClickListener(new ViewIdClickListener(this));
        find("platform_policy_verify").setOnClickListener(new PinSubmitListener(this));
        find("platform_policy_back").setOnClickListener(new PolicyInfoBackClickListener(this));
        try {
            // Malformed form JSON shows a toast and leaves the form empty; the screen stays open.
            buildForm(this.infoLayout, new JSONArray(getIntent().getStringExtra("form")));
        } catch (JSONException e) {
            Toast.makeText(this, "获取信息失败!", Toast.LENGTH_LONG).show();
        }
    }

    // The form with the caller's Intent, for a result.
    static void open(AuthActivity from, String form) {
        // The caller's extras come along, so onCreate here reads the same termId, appId, authMode
        // and strictMode; request code 1.
        from.startActivityForResult(new Intent(from, PolicyInfoActivity.class).putExtras(from.getIntent()).putExtra("form", form), 1);
    }

    // A result 1 (authorized) is handed on as the caller's own.
    static void handOn(Activity to, Intent data) {
        // Any other result, or no data as when the user goes back, leaves the caller open.
        if (data != null && data.getIntExtra("result", 0) == 1) {
            // RESULT_OK with the same data, so authorizeID reaches the caller's own caller.
            to.setResult(RESULT_OK, data);
            to.finish();
        }
    }

    @Override
    public void retry() {
        // Retry only clears the code; the verify view stays shown.
        this.verifyCodeInput.setText("");
    }

    // show: the code input (digits only when the code is digits) with where the code was sent; else the form
    void showVerify(boolean show, boolean digits, String message) {
        this.infoLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        find("platform_policy_submit").setVisibility(show ? View.GONE : View.VISIBLE);
        find("platform_policy_verify_view").setVisibility(show ? View.VISIBLE : View.GONE);
        ((TextView) find("platform_policy_verify_msg")).setText(message);
        // The input type is set on each call and the old code is cleared.
        this.verifyCodeInput.setInputType(digits ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        this.verifyCodeInput.setText("");
    }

    void onAuthSuccess() {
        new PolicyInfoAuthSidTask(this).execute();
    }

    void onAuthPending() {
        showDialog(PENDING, null);
    }

    void continueAuthPolling() {
        new PolicyInfoAuthPollTask(this).execute();
    }

    void showResult(String message, int mode, String authorizeId) {
        showDialog(message, new PolicyResultListener(this, mode, authorizeId));
    }
}
