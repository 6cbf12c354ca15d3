/*
 * Background job for the direct password route. It POSTs md5Pwd, which is AnalyticsUtil.md5 of the
 * typed password alone, to serverUrl/term/<termId>/directAt. It then checks the reply the same way
 * AtVerifyRunnable does. p1 is passed with the password to PasswordCipher.decrypt, and the result
 * is accepted only when p2 equals md5 of that result and the password. Outcomes go to the
 * activity's handler as what codes.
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

final class DirectAuthRunnable implements Runnable {

    final MAMFormActivity activity;

    private final String password;

    DirectAuthRunnable(MAMFormActivity activity, String password) {
        this.activity = activity;
        this.password = password;
    }

    @Override
    public final void run() {
        List list = new ArrayList();
        // The request carries only the md5 value, not the typed text.
        list.add(new BasicNameValuePair("md5Pwd", AnalyticsUtil.md5(new String[]{
                        password})));
        String s = HttpUtil.post((new StringBuilder(String.valueOf(activity.serverUrl)))
                .append("/term/").append(activity.termId).append("/directAt").toString(),
                list, activity.context);
        Message message = new Message();
        if (TextUtils.isEmpty(s)) {
            message.what = 1;
            activity.handler.sendMessage(message);
        } else {
            try {
                JSONObject jsonobject = new JSONObject(s);
                if ("ok".equals(jsonobject.getString("status"))) {
                    JSONObject jsonobject1 = new JSONObject(jsonobject.getString("info"));
                    String s1 = jsonobject1.getString("p1");
                    String s2 = jsonobject1.getString("p2");
                    String pwd = PasswordCipher.decrypt(s1, password);
                    // Success saves state 2 with the decrypted value and sends 5; a p2 mismatch
                    // sends 6 and saves nothing.
                    if (s2.equals(AnalyticsUtil.md5(new String[]{pwd,
                                    password}))) {
                        activity.saveState(2, pwd);
                        message.what = 5;
                        activity.handler.sendMessage(message);
                    } else {
                        message.what = 6;
                        activity.handler.sendMessage(message);
                    }
                } else {
                    // A status other than ok sends 9, while an empty reply and any exception send
                    // 1.
                    message.what = 9;
                    activity.handler.sendMessage(message);
                }
            } catch (Exception exception) {
                activity.handler.sendEmptyMessage(1);
            }
        }
    }
}
