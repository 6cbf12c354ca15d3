/*
 * Runs the access check for PolicyInfoActivity as an AsyncTask. onPreExecute shows a progress
 * dialog, doInBackground GETs serverUrl/term/<auditSid>/at off the UI thread, and onPostExecute
 * dismisses the dialog and turns the reply into an outcome. The reply's p1 is passed with the
 * entered pin to PasswordCipher.decrypt. It is accepted only when p2 equals AnalyticsUtil.md5 of
 * the result and the pin; state 2 is then saved and onAuthSuccess runs. For failures,
 * activity.strictMode decides which prompt is shown.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsUtil;
import org.sytavik.wbpalmstar.platform.analytics.HttpUtil;

final class AuthCheckTask extends AsyncTask {

    final PolicyInfoActivity activity;

    private final String password;

    AuthCheckTask(PolicyInfoActivity activity, String s) {
        this.activity = activity;
        password = s;
    }

    @Override
    protected final Object doInBackground(Object... obj) {
        // The auditSid in the URL is the value PolicyAuditTask stored under the key auditSid.
        String result = HttpUtil.get((new StringBuilder(
                        String.valueOf(activity.serverUrl))).append("/term/")
                        .append(activity.getSaved("auditSid")).append("/at")
                        .toString(), activity);
        // An empty reply is turned into null, so onPostExecute takes its retry branch.
        return TextUtils.isEmpty(result) ? null : result;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        String s = (String) obj;
        // The dialog is dismissed on every path before any outcome is shown.
        activity.progressDialog.dismiss();
        if (TextUtils.isEmpty(s))
            activity.showResult(
                    "\u8ba4\u8bc1\u5931\u8d25\uff0c\u662f\u5426\u91cd\u65b0\u8ba4\u8bc1\uff1f", 2, null);
        else {
            try {
                JSONObject jsonobject1 = new JSONObject(s);
                if ("ok".equals(jsonobject1.getString("status"))) {
                    JSONObject jsonobject = new JSONObject(jsonobject1.getString("info"));
                    String s1 = jsonobject.getString("p1");
                    String s2 = jsonobject.getString("p2");
                    String s3 = PasswordCipher.decrypt(s1, password);
                    // On a p2 mismatch, strict mode shows an error result with mode 2, and
                    // otherwise onAuthPending is called.
                    if (s2.equals(AnalyticsUtil.md5(new String[]{
                                    s3, password}))) {
                        activity.saveState(2, s3);
                        activity.onAuthSuccess();
                    } else if (activity.strictMode)
                        activity.showResult(
                                "\u9a8c\u8bc1\u7801\u6821\u9a8c\u5931\u8d25", 2, null);
                    else
                        activity.onAuthPending();
                } else if (activity.strictMode)
                    activity.showResult(
                            "\u9a8c\u8bc1\u7801\u6821\u9a8c\u5931\u8d25", 2, null);
                else
                    activity.showResult(
                            "\u60a8\u7684\u8ba4\u8bc1\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u63d0\u4ea4\u7533\u8bf7\uff01",
                            0, null);
            } catch (Exception e) {
                // Malformed JSON, missing keys or a decrypt failure end here and show the same
                // retry prompt, with mode 2, as an empty reply.
                activity.showResult(
                        "\u8ba4\u8bc1\u5931\u8d25\uff0c\u662f\u5426\u91cd\u65b0\u8ba4\u8bc1\uff1f", 2, null);
            }
        }
    }

    @Override
    protected final void onPreExecute() {
        activity.showProgress(null);
    }
}
