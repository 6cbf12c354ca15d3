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
            buildForm(this.infoLayout, new JSONArray(getIntent().getStringExtra("form")));
        } catch (JSONException e) {
            Toast.makeText(this, "获取信息失败!", 1).show();
        }
    }

    // The form with the caller's Intent, for a result.
    static void open(AuthActivity from, String form) {
        from.startActivityForResult(new Intent(from, PolicyInfoActivity.class).putExtras(from.getIntent()).putExtra("form", form), 1);
    }

    // A result 1 (authorized) is handed on as the caller's own.
    static void handOn(Activity to, Intent data) {
        if (data != null && data.getIntExtra("result", 0) == 1) {
            to.setResult(-1, data);
            to.finish();
        }
    }

    @Override
    public void retry() {
        this.verifyCodeInput.setText("");
    }

    // show: the code input (digits only when the code is digits) with where the code was sent; else the form
    private void showVerify(boolean show, boolean digits, String message) {
        this.infoLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        find("platform_policy_submit").setVisibility(show ? View.GONE : View.VISIBLE);
        find("platform_policy_verify_view").setVisibility(show ? View.VISIBLE : View.GONE);
        ((TextView) find("platform_policy_verify_msg")).setText(message);
        this.verifyCodeInput.setInputType(digits ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        this.verifyCodeInput.setText("");
    }

    static void access$1200(PolicyInfoActivity a, int state, String token) { a.saveState(state, token); }

    static void access$1300(PolicyInfoActivity a, String code) { new AuthCheckTask(a, code).execute(); }

    static void access$1400(PolicyInfoActivity a, String message, int mode) { a.showDialog(message, new PolicyResultListener(a, mode, null)); }

    static void access$1500(PolicyInfoActivity a, String message, int mode, String authorizeId) { a.showDialog(message, new PolicyResultListener(a, mode, authorizeId)); }

    static void access$1600(PolicyInfoActivity a, boolean waiting) { a.setWaiting(waiting); }

    static void access$1700(PolicyInfoActivity a, boolean show, boolean digits, String message) { a.showVerify(show, digits, message); }

    static void access$1800(PolicyInfoActivity a) { new PolicyAuditTask(a, a.readForm(a.infoLayout)).execute(); }

    static void access$1900(PolicyInfoActivity a, String message) { a.showProgress(message); }

    static void access$2300(PolicyInfoActivity a, String auditSid) { a.putSaved("auditSid", auditSid); }

    static void access$2500(PolicyInfoActivity a, String authSid) { a.putSaved("authSid", authSid); }

    static void access$2900(PolicyInfoActivity a) { new PolicyInfoAuthPollTask(a).execute(); }

    static String access$3000(PolicyInfoActivity a) { return a.getSaved("auditSid"); }

    static void access$3100(PolicyInfoActivity a) { new PolicyInfoAuthSidTask(a).execute(); }

    static void access$3200(PolicyInfoActivity a) { a.showDialog(PENDING, null); }

    static String access$3600(PolicyInfoActivity a) { return a.getSaved("accessToken"); }

    static boolean access$3800(PolicyInfoActivity a) { return a.isWaiting(); }
}
