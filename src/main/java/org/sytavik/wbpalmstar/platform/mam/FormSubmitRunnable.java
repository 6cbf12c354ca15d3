/*
 * On a worker thread, POSTs the filled form pairs to the terminal's path under the server URL. It
 * then posts one Message to the activity's handler, with its what chosen by how far the answer
 * gets through parsing.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.os.Message;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.platform.analytics.HttpUtil;

// Sends the filled form as the terminal's application: message 4 with its auditSid, 3 with a
// message when the server refuses it, 2 on failure.
final class FormSubmitRunnable implements Runnable {

    final MAMFormActivity activity;

    private final List<NameValuePair> fields;

    FormSubmitRunnable(MAMFormActivity activity, List<NameValuePair> fields) {
        this.activity = activity;
        this.fields = fields;
    }

    @Override
    public final void run() {
        String answer = HttpUtil.post(activity.serverUrl + "/term/" + activity.termId + "/", fields,
                activity.context);
        Message message = new Message();
        message.what = 2;
        try {
            JSONObject json = new JSONObject(answer);
            // Once the answer parses, the default becomes a refusal. A status other than "ok", or
            // an authStatus of "Denied", sends 3 with the fixed text.
            message.what = 3;
            message.obj = "申请未通过，请填写完整的信息！";
            if ("ok".equals(json.getString("status"))) {
                JSONObject info = new JSONObject(json.getString("info"));
                // optString gives "" for a missing authStatus, so a missing one counts as
                // accepted.
                if (!"Denied".equals(info.optString("authStatus"))) {
                    message.what = 4;
                    message.obj = info.getString("auditSid");
                }
            }
        } catch (Exception exception) {
            // Reset because what may already be 3 or 4. An "ok" answer without auditSid, for
            // instance, has set what to 4 while obj still holds the refusal text.
            message.what = 2;
        }
        activity.handler.sendMessage(message);
    }
}
