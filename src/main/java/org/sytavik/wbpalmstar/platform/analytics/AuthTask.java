/*
 * Runs one authentication request for the report thread off the UI thread and turns the reply into
 * dialogs and state changes. onPreExecute sends message 4, marks authentication as started and
 * shows a waiting dialog. doInBackground fetches the terminal's atWithoutPwd URL. onPostExecute
 * parses the JSON status: on ok it stores the access token and calls login again with the same
 * credentials, and on waitting it only marks waiting. On denied, failed, an empty reply or a parse
 * error it offers a retry dialog.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONObject;

final class AuthTask extends AsyncTask {
    final ReportThread manager;
    /**
     * Set to false by the only constructor, so onPreExecute always shows the waiting dialog.
     */
    private final boolean silent;
    private final String userName;
    private final String userPwd;
    private final String appKey;
    private final String baseUrl;

    AuthTask(ReportThread manager, String userName, String userPwd, String appKey, String baseUrl) {
        this.manager = manager;
        this.silent = false;
        this.userName = userName;
        this.userPwd = userPwd;
        this.appKey = appKey;
        this.baseUrl = baseUrl;
    }

    @Override
    protected final Object doInBackground(Object... arg0) {
        String login = null;
        if (isCancelled()) {
            return login;
        }
        // The credentials and appKey are not sent; the URL is built only from baseUrl and the
        // terminal id, as base/term/<id>/atWithoutPwd.
        String response = HttpUtil.get(baseUrl + "/term/" + ReportThread.getTerminalId(this.manager) + "/atWithoutPwd", this.manager.context);
        // An empty or null response leaves login null, which onPostExecute treats as failure.
        if (!TextUtils.isEmpty(response)) {
            login = response;
        }
        return login;
    }

    @Override
    protected final void onPostExecute(Object result) {
        String resultStr = (String) result;
        // Message 4 is sent on every empty result, but the retry prompt appears only if the task
        // was not cancelled.
        if (TextUtils.isEmpty(resultStr)) {
            this.manager.uiHandler.sendEmptyMessage(4);
            if (!isCancelled()) {
                ReportThread.showAuthDialog(this.manager, this.userName, this.userPwd, this.appKey, "认证失败，是否重新认证", 0);
            }
        } else if (!isCancelled()) {
            try {
                JSONObject json = new JSONObject(resultStr);
                String status = json.getString("status");
                if ("ok".equals(status)) {
                    ReportThread.setWaiting(this.manager, false);
                    ReportThread.saveAccessToken(this.manager, json.getString("accessToken"));
                    this.manager.login(this.userName, this.userPwd, this.appKey);
                } else if ("waitting".equals(status)) {
                    ReportThread.setWaiting(this.manager, true);
                } else if ("denied".equals(status) || "failed".equals(status)) {
                    ReportThread.setWaiting(this.manager, false);
                    // Shows the server's info text when the reply has one, otherwise a generic
                    // retry question.
                    ReportThread.showAuthDialog(this.manager, this.userName, this.userPwd, this.appKey, json.has("info") ? "认证失败，失败原因：" + json.getString("info") : "认证失败，是否重新认证？", 0);
                }
            } catch (Exception e) {
                ReportThread.showAuthDialog(this.manager, this.userName, this.userPwd, this.appKey, "认证失败，是否重新认证", 0);
            }
        }
    }

    @Override
    protected final void onPreExecute() {
        this.manager.uiHandler.sendEmptyMessage(4);
        ReportThread.onAuthStart(this.manager);
        if (!this.silent) {
            ReportThread.showAuthDialog(this.manager, this.userName, this.userPwd, this.appKey, "认证信息审核中，请耐心等待", 1);
        }
    }
}
