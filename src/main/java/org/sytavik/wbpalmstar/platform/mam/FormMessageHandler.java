/*
 * Turns the what codes posted by the background runnables into screen changes on the activity.
 * Every message first dismisses a progress dialog that is showing. Code 1 shows a retry result
 * with mode 2, 2 shows a toast, 3 shows a dialog with the obj text, and 4 stores the audit session
 * and shows the verify view. Code 5 calls onAuthSuccess, 6 shows the pending audit screen, 7 shows
 * a completion result with mode 1, 8 builds the form from a JSONArray and 9 shows a failure result
 * with mode 0.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONArray;

final class FormMessageHandler extends Handler {

    final MAMFormActivity activity;

    FormMessageHandler(MAMFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message) {
        // The null check covers messages that arrive before any progress dialog exists.
        if ((activity.progressDialog) != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
        switch (message.what) {
            default:
                // Unknown codes are ignored after the dialog is dismissed.
                return;
            case 1:
                activity.showResult(
                        "\u8ba4\u8bc1\u5931\u8d25\uff0c\u662f\u5426\u91cd\u65b0\u8ba4\u8bc1\uff1f", 2, null);
                return;
            case 2:
                Toast.makeText(activity.context, "\u83b7\u53d6\u4fe1\u606f\u5931\u8d25!", Toast.LENGTH_LONG).show();
                return;
            case 3:
                String s = (String) message.obj;
                activity.showDialog(s, null);
                return;
            case 4:
                // obj must be the auditSid String; it is kept on the activity and persisted before
                // state 1 is saved and the verify view opens.
                activity.auditSid = (String) message.obj;
                activity.putSaved("auditSid", activity.auditSid);
                activity.saveState(1, null);
                activity.showVerifyView();
                return;
            case 5:
                activity.onAuthSuccess();
                return;
            case 6:
                activity.showAuditPending();
                return;
            case 7:
                String authorizationID = (String) message.obj;
                // A null or empty obj becomes "", so the result dialog always receives a non-null
                // authorize ID.
                if (TextUtils.isEmpty(authorizationID)) {
                    authorizationID = "";
                }
                activity.showResult(
                        "\u60a8\u5df2\u7ecf\u5b8c\u6210\u4e86\u8eab\u4efd\u8ba4\u8bc1\uff0c\u611f\u8c22\u60a8\u4f7f\u7528\u672c\u8f6f\u4ef6\uff01",
                        1, authorizationID);
                return;
            case 8:
                // obj must be a JSONArray here, or the cast throws.
                activity.showForm((JSONArray) message.obj);
                return;
            case 9:
                activity.showResult(
                        "\u60a8\u7684\u8ba4\u8bc1\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u63d0\u4ea4\u7533\u8bf7\uff01",
                        0, null);
                break;
        }
    }
}
