/*
 * Runs on the worker thread that MAMFormActivity.runTask starts. It GETs the form path for
 * AnalyticsManager.appKey under the server URL and posts one Message to the activity's handler.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsManager;
import org.sytavik.wbpalmstar.platform.analytics.HttpUtil;

// Fetches the application form: message 8 with its fields, 2 on failure.
final class FormFetchRunnable implements Runnable {

    final MAMFormActivity activity;

    FormFetchRunnable(MAMFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        String answer = HttpUtil.get(activity.serverUrl + "/term/" + AnalyticsManager.appKey + "/form",
                activity.context);
        Message message = new Message();
        // Stays 2 until a parsed answer has status "ok", so a failed request, unparsable text or a
        // missing key all end as 2.
        message.what = 2;
        try {
            JSONObject json = new JSONObject(answer);
            if ("ok".equals(json.getString("status"))) {
                // "info" holds the array as a JSON string, so it is parsed a second time.
                message.obj = new JSONArray(json.getString("info"));
                message.what = 8;
            }
        } catch (Exception exception) {
        }
        activity.handler.sendMessage(message);
    }
}
