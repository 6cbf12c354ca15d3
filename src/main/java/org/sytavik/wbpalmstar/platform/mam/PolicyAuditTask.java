/*
 * AsyncTask that POSTs the policy form pairs to serverUrl/term/<termId>/. On an ok reply it stores
 * the returned auditSid on the activity and under the saved key auditSid, then saves state 1.
 * After that it either resumes polling in Direct mode or opens the verification view with a
 * message built from the returned mobileNo and email. Strict and non-strict modes follow the same
 * path, except that strict mode first checks authStatus for Denied and uses a different fallback
 * text. Any failure only shows a toast and starts no retry.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.platform.analytics.HttpUtil;

final class PolicyAuditTask extends AsyncTask {

    final PolicyInfoActivity activity;

    /**
     * These are the name-value pairs read from the info layout, passed unchanged to HttpUtil.post.
     */
    private final List params;

    PolicyAuditTask(PolicyInfoActivity activity, List list) {
        this.activity = activity;
        params = list;
    }

    @Override
    protected final Object doInBackground(Object... obj) {
        String result = HttpUtil.post((new StringBuilder(
                        String.valueOf(activity.serverUrl))).append("/term/")
                        .append(activity.termId).append("/").toString(),
                        params, activity);
        // An empty reply becomes null, so parsing fails in onPostExecute and the catch shows the
        // toast.
        return TextUtils.isEmpty(result) ? null : result;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        String s = (String) obj;
        // The progress dialog opened in onPreExecute is dismissed before either branch runs.
        activity.progressDialog.dismiss();
        // s1 holds mobileNo once it has been read, so the email step can tell whether a number was
        // given.
        String s1 = null;
        // strictMode picks between the two branches below.
        if (activity.strictMode) {
            try {
                JSONObject jsonobject2 = new JSONObject(s);
                if ("ok".equals(jsonobject2.getString("status"))) {
                    JSONObject jsonobject = new JSONObject(jsonobject2.getString("info"));
                    // The stored auditSid is what AuthCheckTask and AtVerifyRunnable later read to
                    // build their URL.
                    activity.auditSid = jsonobject.getString("auditSid");
                    activity.putSaved("auditSid",
                            activity.auditSid);
                    // authStatus is optional, and when it is absent null is compared. So only an
                    // explicit Denied shows the failure result with mode 0 and skips saveState.
                    if (("Denied".equals(jsonobject.has("authStatus") ?
                                    jsonobject.getString("authStatus") : null))) {
                        activity.showResult(
                                "\u60a8\u63d0\u4ea4\u7684\u7528\u6237\u4fe1\u606f\u9a8c\u8bc1\u5931\u8d25", 0, null);
                    } else {
                        // State 1 is saved before branching, so both Direct polling and the verify
                        // view start from it.
                        activity.saveState(
                                1, null);
                        // Direct auth mode skips code entry and goes back to polling.
                        if ("Direct".equals(activity.authMode)) {
                            activity.continueAuthPolling();
                        } else {
                            // containDigit is true only when passwdType is present and equals
                            // digit; showVerify receives it.
                            boolean containDigit = jsonobject.has("passwdType") &&
                                    "digit".equals(jsonobject.getString("passwdType"));
                            String s3 = null;
                            // A non-empty mobileNo gives the phone-only message.
                            if (jsonobject.has("mobileNo")) {
                                s1 = jsonobject.getString("mobileNo");
                                if (!(TextUtils.isEmpty(s1))) {
                                    s3 = (new StringBuilder(
                                            "6\u4f4d\u9a8c\u8bc1\u7801\u5df2\u7ecf\u53d1\u9001\u5230\u60a8\u7684\u624b\u673a")).
                                            append(s1).append("\u4e2d\u3002").toString();
                                }
                            }
                            // A non-empty email replaces the message. It is combined with the
                            // number when s1 is non-empty, and otherwise it is an email-only text.
                            // For example, mobileNo "" with email set gives the email-only text,
                            // and both set gives the combined one.
                            if ((jsonobject.has("email"))) {
                                String s4 = jsonobject.getString("email");
                                if (!(TextUtils.isEmpty(s4))) {
                                    if (!(TextUtils.isEmpty(s1)))
                                        s3 = (new StringBuilder(
                                                "6\u4f4d\u9a8c\u8bc1\u7801\u5df2\u7ecf\u53d1\u9001\u5230\u60a8\u7684\u624b\u673a")).
                                                append(s1).append("\u548c\u90ae\u7bb1").
                                                append(s4).append("\u4e2d\u3002").toString();
                                    else
                                        s3 = (new StringBuilder(" 6\u4f4d\u9a8c\u8bc1\u7801\u5df2\u7ecf\u53d1\u9001\u5230\u60a8\u7684 \u90ae\u7bb1")).
                                                append(s4).append("\u4e2d").toString();
                                }
                            }
                            // When neither contact is usable, a fixed fallback text is used; it
                            // differs from the non-strict branch's fallback.
                            if ((TextUtils.isEmpty(s3))) {
                                s3 = "\u672a\u83b7\u53d6\u5230\u60a8\u7684\u901a\u8baf\u4fe1\u606f\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002";
                            }
                            // The first argument is true on both branches.
                            activity.showVerify(
                                    true, containDigit, s3);
                        }
                    }
                } else {
                    // A status other than ok shows the toast and stores nothing.
                    Toast.makeText(activity, "\u83b7\u53d6\u4fe1\u606f\u5931\u8d25!", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e1) {
                // Parse failures, including a null reply, show the same toast; anything stored
                // before the failing step stays stored.
                Toast.makeText(activity, "\u83b7\u53d6\u4fe1\u606f\u5931\u8d25!", Toast.LENGTH_LONG).show();
            }
            return;
        } else {
            // This branch has the same flow without the Denied check, so every ok reply saves
            // state 1.
            try {
                JSONObject jsonobject3 = new JSONObject(s);
                if ("ok".equals(jsonobject3.getString("status"))) {
                    JSONObject jsonobject1 = new JSONObject(jsonobject3.getString("info"));
                    activity.auditSid = jsonobject1.getString("auditSid");
                    activity.putSaved("auditSid",
                            activity.auditSid);
                    activity.saveState(1, null);
                    if ("Direct".equals(activity.authMode)) {
                        activity.continueAuthPolling();
                    } else {
                        // containDigit is computed the same way as in the strict branch.
                        boolean containDigit = jsonobject1.has("passwdType") && "digit".equals(jsonobject1.getString("passwdType"));
                        String s2 = null;
                        if (jsonobject1.has("mobileNo")) {
                            s1 = jsonobject1.getString("mobileNo");
                            if (!TextUtils.isEmpty(s1))
                                s2 = (new StringBuilder(
                                        "6\u4f4d\u9a8c\u8bc1\u7801\u5df2\u7ecf\u53d1\u9001\u5230\u60a8\u7684\u624b\u673a")).
                                        append(s1).append("\u4e2d\u3002").toString();
                        }
                        if (jsonobject1.has("email")) {
                            String s6 = jsonobject1.getString("email");
                            if (!TextUtils.isEmpty(s6)) {
                                // The phone and email combination rules match the strict branch.
                                if (!TextUtils.isEmpty(s1)) {
                                    s2 = (new StringBuilder(
                                            "6\u4f4d\u9a8c\u8bc1\u7801\u5df2\u7ecf\u53d1\u9001\u5230\u60a8\u7684\u624b\u673a")).
                                            append(s1).append("\u548c\u90ae\u7bb1").
                                            append(s6).append("\u4e2d\u3002").toString();
                                } else {
                                    s2 = (new StringBuilder(
                                            " 6\u4f4d\u9a8c\u8bc1\u7801\u5df2\u7ecf\u53d1\u9001\u5230\u60a8\u7684 \u90ae\u7bb1"))
                                            .append(s6).append("\u4e2d").toString();
                                }
                            }
                        }
                        // This fallback text is used when no mobileNo or email is usable.
                        if (TextUtils.isEmpty(s2)) {
                            s2 = "\u60a8\u76846\u4f4d\u9a8c\u8bc1\u7801\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u83b7\u53d6\u3002";
                        }
                        activity.showVerify(
                                true, containDigit, s2);
                    }
                } else {
                    // A status other than ok shows the toast and stores nothing.
                    Toast.makeText(activity, "\u83b7\u53d6\u4fe1\u606f\u5931\u8d25!", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(activity, "\u83b7\u53d6\u4fe1\u606f\u5931\u8d25!", Toast.LENGTH_LONG).show();
            }
            return;
        }
    }

    @Override
    protected final void onPreExecute() {
        activity.showProgress(null);
    }
}
