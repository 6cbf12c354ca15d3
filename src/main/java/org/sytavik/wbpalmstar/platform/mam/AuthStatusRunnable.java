/*
 * Background job that GETs serverUrl/term/<termId>/authSid and maps the reply's AuthStatus to a
 * handler message. For status auth it also POSTs an md5Code to the same URL and branches on that
 * second reply. Status audit gives 6, and any other status gives 7 with the AuthSid in
 * message.obj. An empty reply, a first reply that is not ok, and any exception give 1. The AuthSid
 * is stored with saveAuthSid on several paths.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsUtil;
import org.sytavik.wbpalmstar.platform.analytics.HttpUtil;

final class AuthStatusRunnable implements Runnable {

    final MAMFormActivity activity;

    AuthStatusRunnable(MAMFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        String s = HttpUtil.get((new StringBuilder(String.valueOf(activity.serverUrl)))
                .append("/term/").append(activity.termId).append("/authSid").toString(),
                activity.context);
        Message message = new Message();
        if (TextUtils.isEmpty(s)) {
            message.what = 1;
            activity.handler.sendMessage(message);
        } else {
            try {
                JSONObject jsonobject = new JSONObject(s);
                if ("ok".equals(jsonobject.getString("status"))) {
                    JSONObject jsonobject1 = new JSONObject(jsonobject.getString("info"));
                    if ("auth".equals(jsonobject1.getString("AuthStatus"))) {
                        List list = new ArrayList();
                        // md5Code is AnalyticsUtil.md5 of the saved accessToken and then the
                        // returned AuthSid, sent as a single form pair.
                        list.add(new BasicNameValuePair("md5Code", AnalyticsUtil.md5(new String[]{
                                        activity.getSaved("accessToken"),
                                        jsonobject1.getString("AuthSid")})));
                        String s1 = HttpUtil.post((new StringBuilder(String
                                        .valueOf(activity.serverUrl))).append("/term/")
                                        .append(activity.termId).append("/authSid")
                                        .toString(),
                                list, activity.context);
                        // The AuthSid is saved right after the POST, whatever it returned,
                        // including an empty reply.
                        activity.saveAuthSid(
                                jsonobject1.getString("AuthSid"));
                        if (TextUtils.isEmpty(s1)) {
                            message.what = 1;
                            activity.handler.sendMessage(message);
                        } else {
                            JSONObject jsonobject2 = new JSONObject(s1);
                            if ("ok".equals(jsonobject2.getString("status"))) {
                                JSONObject jsonobject3 = new JSONObject(jsonobject2
                                        .getString("info"));
                                // If the second reply says audit, the result is 6; any other
                                // AuthStatus gives 7 carrying the AuthSid from the first reply.
                                if ("audit".equals(jsonobject3
                                        .getString("AuthStatus"))) {
                                    message.what = 6;
                                    activity.handler.sendMessage(message);
                                } else {
                                    message.what = 7;
                                    message.obj = jsonobject1
                                            .getString("AuthSid");
                                    activity.handler.sendMessage(message);
                                    // saveAuthSid runs again here, after the message has been
                                    // queued.
                                    activity.saveAuthSid(
                                            jsonobject1.getString("AuthSid"));
                                }
                            } else {
                                // A second reply that is not ok is treated like audit and sends 6,
                                // not 1.
                                message.what = 6;
                                activity.handler.sendMessage(message);
                            }
                        }
                    } else if ("audit".equals(jsonobject1.getString("AuthStatus"))) {
                        // If the first reply already says audit, 6 is sent without any POST.
                        message.what = 6;
                        activity.handler.sendMessage(message);
                    } else {
                        // Any first-reply status other than auth or audit sends 7 with the AuthSid
                        // and saves it.
                        message.what = 7;
                        message.obj = jsonobject1.getString("AuthSid");
                        activity.handler.sendMessage(message);
                        activity.saveAuthSid(
                                jsonobject1.getString("AuthSid"));
                    }
                } else {
                    message.what = 1;
                    activity.handler.sendMessage(message);
                }
                return;
            } catch (Exception exception) {
                // A JSON error, a missing key or a failure in the POST sends 1, the same as an
                // empty reply.
                activity.handler.sendEmptyMessage(1);
                return;
            }
        }
    }
}
