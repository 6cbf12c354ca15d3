/*
 * Runs the analytics session's network work: sending queued records, checking for an update and
 * signing the terminal in. Records go out one per request through send, in a fixed order of types,
 * and each leaves its queue only after the server answers "ok", so a failure ends the pass and the
 * rest waits for the next call. Update and login results are handed to uiHandler as messages or
 * posted runnables. Download and sign-in state live in the PREFS_NAME preferences, where
 * resetState and postLogin read them back.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.widgetone.dataservice.WidgetStorage;

// The analytics session's worker: a looper thread that sends the records, checks for an update and
// signs the terminal in; uiHandler does its work on the main thread.
final class ReportThread extends Thread {
    Context context;
    /**
     * Volatile: set by shutdown from another thread and read by the loop and every send.
     */
    volatile boolean stopped;
    /**
     * A synchronized map of PageStat values; each key becomes the second field of a type 3 record.
     */
    final Map pageStats = new Hashtable();
    final AnalyticsManager analytics;
    final UpdateHandler uiHandler;
    final String baseUrl;
    private final boolean debug;
    /**
     * Published by run for shutdown, which runs on another thread.
     */
    volatile Looper looper;
    private volatile UpdateHandler reportHandler;
    /**
     * Set once the type 4 record is accepted; this thread does not send it again.
     */
    private boolean basicInfoSent;
    private String errorRecord;
    /**
     * True from posting a no-network dialog until one of its buttons is pressed.
     */
    boolean confirming;
    // update: the offer or download in hand, with the saved offsets of its file
    UpdateInfo info = new UpdateInfo();
    private String description;
    DownloadTask download;
    /**
     * 1 after a partial download, 2 after a whole one, as saved by onDownloadFinished; 0 before
     * either.
     */
    int downloadMode;
    int dialogState;
    AlertDialog updateDialog;
    TextView titleView;
    TextView contentView;
    RelativeLayout buttonLayout;
    Button leftButton;
    Button rightButton;
    ProgressBar progressBar;
    // sign-in: the last credentials, for the polls
    String userName;
    String userPwd;
    String loginKey;
    ProgressDialog progressDialog;
    AlertDialog waitDialog;

    ReportThread(Context context, AnalyticsManager analytics, boolean debug) {
        this.context = context;
        this.analytics = analytics;
        this.debug = debug;
        this.uiHandler = new UpdateHandler(this, Looper.getMainLooper());
        // uiHandler uses the main looper, so what it posts runs on the UI thread; baseUrl is null
        // when the server URL resource is missing.
        this.baseUrl = ResoureFinder.getInstance().getString(context, "platform_server_url");
    }

    @Override
    public final void run() {
        Looper.prepare();
        this.looper = Looper.myLooper();
        this.reportHandler = new UpdateHandler(this, this.looper);
        // Message 0 is queued before the loop starts, so it is the loop's first work.
        this.reportHandler.sendEmptyMessage(0);
        // If shutdown ran before the looper was published, it could not quit it; this check keeps
        // the thread from looping forever.
        if (!this.stopped) {
            Looper.loop();
        }
    }

    final void shutdown() {
        this.stopped = true;
        // Null while run has not yet prepared the looper; the check in run covers that case.
        if (this.looper != null) {
            this.looper.quit();
        }
    }

    // Sends what the session holds, on the report thread; a record leaves its queue once the server took it.
    final void startReporting() {
        // Calls from other threads are queued onto this thread's loop; before run creates
        // reportHandler such a call is dropped.
        if (Thread.currentThread() != this) {
            // Until the thread is up, its message 0 does it.
            if (this.reportHandler != null) {
                this.reportHandler.post(new ReportRunnable(this));
            }
            return;
        }
        if (this.stopped) {
            return;
        }
        if (!AnalyticsManager.isNetworkAvailable(this.context)) {
            // Only one dialog is posted until its buttons reset confirming; the pass stops, so
            // nothing is sent offline.
            if (!this.confirming) {
                this.confirming = true;
                this.uiHandler.post(new ConfirmDialogRunnable(this, this.context));
            }
            return;
        }
        // Basic info, type 4, goes first and once; if it cannot be built or sent, nothing else is
        // sent this pass.
        if (!this.basicInfoSent && AnalyticsManager.startEnabled) {
            String basicInfo = this.analytics.buildBasicInfo();
            if (basicInfo == null || !send(4, 0, basicInfo)) {
                return;
            }
            this.basicInfoSent = true;
        }
        if (AnalyticsManager.errorEnabled) {
            // The log is cleared once read: the record is kept here until it is sent.
            if (TextUtils.isEmpty(this.errorRecord)) {
                this.errorRecord = this.analytics.collectErrorLog();
            }
            // A failed send keeps errorRecord, so the next pass resends the same text instead of
            // collecting again.
            if (!TextUtils.isEmpty(this.errorRecord)) {
                if (!send(5, 0, this.errorRecord)) {
                    return;
                }
                this.errorRecord = null;
            }
        }
        if (AnalyticsManager.eventEnabled) {
            // Plain events, type 2, go before the timed ones.
            if (!sendAll(this.analytics.pendingEvents, 2)) {
                return;
            }
            // Timed event record layout: "3;name;label;count;duration;[params]".
            Object[] keys = this.pageStats.keySet().toArray();
            // The keys are copied first, so stats added meanwhile wait for the next pass; each
            // key's index goes to send.
            for (int i = 0; i < keys.length; ++i) {
                PageStat stat = (PageStat) this.pageStats.get(keys[i]);
                // Key "k" with count 2, duration 500 and params "a=1" gives "3;k;2;500;[a=1]".
                if (!send(3, i, "3;" + keys[i] + ";" + stat.count + ";" + stat.duration + ";[" + stat.params + "]")) {
                    return;
                }
                this.pageStats.remove(keys[i]);
            }
        }
        // View records: "6;" and the start view's fields, "7;name;index;time" for an ended one.
        if (AnalyticsManager.pageEnabled && sendAll(this.analytics.startViews, 6)) {
            // Reached only when every start view was accepted.
            synchronized (this.analytics.endViews) {
                for (Object view : this.analytics.endViews) {
                    // Each ended view goes back to this thread's handler as message 1, its fields
                    // joined by commas; the list is then emptied under its lock.
                    this.reportHandler.obtainMessage(1, TextUtils.join(",", (String[]) view)).sendToTarget();
                }
                this.analytics.endViews.clear();
            }
        }
    }

    final void reportEvent(String name, String index, String time) {
        // Sent at once; on failure the view is kept in endViews for a later pass.
        if (!send(7, 0, "7;" + name + ";" + index + ";" + time)) {
            synchronized (this.analytics.endViews) {
                this.analytics.endViews.add(new String[]{name, index, time});
            }
        }
    }

    // Sends the queue's records from its head, each a line or the fields of one.
    private boolean sendAll(List queue, int type) {
        // The head is read under the lock but sent outside it, so other threads can add while a
        // request runs; it is removed only after success.
        while (true) {
            Object item;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return true;
                }
                item = queue.get(0);
            }
            // A string is sent as is; a field array gets the type in front: type 6 with
            // {"home","1"} sends "6;home;1".
            if (!send(type, 0, item instanceof String ? (String) item : type + ";" + TextUtils.join(";", (String[]) item))) {
                return false;
            }
            synchronized (queue) {
                queue.remove(0);
            }
        }
    }

    // One record per request; state and pendingIndex tell the record in flight (its type and place).
    private boolean send(int type, int index, String record) {
        // After shutdown nothing is sent, and the caller stops as it would on a failed send.
        if (this.stopped) {
            return false;
        }
        // Set for the request's duration and reset to -1 afterwards, whether it succeeded or not.
        this.analytics.state = type;
        this.analytics.pendingIndex = index;
        if (this.debug) {
            BDebug.d("debug", "report " + record);
        }
        List params = new ArrayList();
        params.add(new BasicNameValuePair("appKey", AnalyticsManager.appKey));
        params.add(new BasicNameValuePair("record", record));
        // A null or non-JSON answer parses to an empty object, whose status is "" and counts as
        // failure.
        boolean ok = "ok".equals(parse(HttpUtil.post(this.baseUrl + "/report", params, this.context)).optString("status"));
        this.analytics.state = -1;
        this.analytics.pendingIndex = -1;
        return ok;
    }

    private static JSONObject parse(String answer) {
        try {
            return new JSONObject(answer);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private SharedPreferences prefs() {
        return this.context.getSharedPreferences(AnalyticsConstants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Restores what onDownloadFinished saved, under the same keys; 0 and null when nothing was
     * saved.
     */
    static void resetState(ReportThread thread) {
        SharedPreferences prefs = thread.prefs();
        thread.downloadMode = prefs.getInt("downloadMode", 0);
        thread.info.url = prefs.getString("downloadUrl", null);
        thread.info.downloaded = prefs.getInt("downloaded", 0);
        thread.info.totalLength = prefs.getInt("totalLength", 0);
    }

    // On the report thread: a newer version is offered (UI message 5), or on Wi-Fi fetched silently (2).
    static void checkUpdate(ReportThread thread) {
        try {
            // Any exception, from an unknown package name to an answer without "url", ends the
            // check with no offer.
            String version = thread.context.getPackageManager().getPackageInfo(thread.context.getPackageName(), 0).versionName;
            JSONObject answer = parse(HttpUtil.get(thread.baseUrl + "/update/" + AnalyticsManager.appKey + "?version=" + AnalyticsUtil.encode(version), thread.context));
            if (!"ok".equals(answer.optString("status"))) {
                return;
            }
            JSONObject update = parse(answer.optString("info"));
            String url = update.getString("url");
            boolean force = "1".equals(update.optString("force"));
            NetworkInfo network = ((ConnectivityManager) thread.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // A forced update, or one found with no network or a non-Wi-Fi network, is offered as
            // a dialog instead.
            if (!force && network != null && network.getType() == ConnectivityManager.TYPE_WIFI) {
                thread.uiHandler.obtainMessage(2, thread.updateInfo(url, false)).sendToTarget();
                return;
            }
            // The description ends the message: never empty, no separator in it.
            String text = update.optString("description").replace(';', '；');
            // A forced update with no description gives "url;1;发现新版本".
            thread.uiHandler.obtainMessage(5, url + ";" + (force ? 1 : 0) + ";" + (text.length() > 0 ? text : "发现新版本")).sendToTarget();
        } catch (Exception e) {
        }
    }

    static void showUpdate(ReportThread thread, String url, String force, String description) {
        // Kept for setDialogState, which shows it in states 0 and 3.
        thread.description = description;
        thread.uiHandler.post(new ShowUpdateDialogRunnable(thread, thread.updateInfo(url, "1".equals(force)), url));
    }

    // The saved offsets stay for the same file only.
    private UpdateInfo updateInfo(String url, boolean force) {
        // A different URL gets a fresh UpdateInfo: after "a.apk" reached 300 bytes, an offer of
        // "b.apk" starts a new object, while "a.apk" again keeps it and changes only force.
        if (!url.equals(this.info.url)) {
            this.info = new UpdateInfo();
            this.info.url = url;
        }
        this.info.force = force;
        return this.info;
    }

    /**
     * It changes views, so it must run on the main thread once the dialog's views are assigned.
     * State 1 hides the left button and shows progress; 2 offers a retry; 0 and 3 show the
     * description, 3 with an exit button in place of a "later" one.
     */
    static void setDialogState(ReportThread thread, int state) {
        thread.dialogState = state;
        thread.titleView.setText(state == 1 ? "正在下载" : state == 2 ? "下载失败" : "发现新版本");
        thread.contentView.setText(state == 1 ? "正在下载新版本，请稍候..." : state == 2 ? "下载未完成，是否重试？" : thread.description);
        thread.progressBar.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        thread.leftButton.setVisibility(state == 1 ? View.GONE : View.VISIBLE);
        thread.leftButton.setText(state == 2 ? "重试" : "更新");
        thread.rightButton.setText(state == 0 ? "以后再说" : state == 3 ? "退出" : "取消");
    }

    static String getDownloadPath(String url) {
        return WidgetStorage.rootPath + url.substring(url.lastIndexOf('/') + 1);
    }

    // Saves the state for a resume (1 part done, 2 done); a whole file goes to the package installer.
    static void onDownloadFinished(ReportThread thread, String url, int total, int downloaded) {
        // An unknown total of 0 is never whole; with a total of 1000, 1000 bytes start the install
        // and 600 save mode 1 for a resume.
        boolean whole = total > 0 && downloaded >= total;
        UpdateInfo info = thread.updateInfo(url, thread.info.force);
        info.downloaded = downloaded;
        info.totalLength = total;
        thread.downloadMode = whole ? 2 : 1;
        // commit writes synchronously, so the state is on disk before the installer starts.
        thread.prefs().edit().putString("downloadUrl", url).putInt("downloadMode", thread.downloadMode).putInt("downloaded", downloaded).putInt("totalLength", total).commit();
        if (whole) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(getDownloadPath(url))), "application/vnd.android.package-archive");
            // Required when starting an activity from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            thread.context.startActivity(intent);
        }
    }

    /**
     * Opens a progress dialog, so it needs the main thread; the request itself runs on a new
     * thread.
     */
    final void login(String userName, String userPwd, String appKey) {
        this.userName = userName;
        this.userPwd = userPwd;
        this.loginKey = appKey;
        this.progressDialog = ProgressDialog.show(this.context, null, "正在登录，请稍候...");
        new Thread(new LoginRunnable(this)).start();
    }

    // On a background thread: the credentials with the saved token; a new terminal waits for approval.
    final void postLogin() {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("userName", this.userName));
        params.add(new BasicNameValuePair("userPwd", this.userPwd));
        params.add(new BasicNameValuePair("appKey", this.loginKey));
        // The saved token, or "" before one was saved.
        params.add(new BasicNameValuePair("accessToken", prefs().getString("accessToken", "")));
        JSONObject answer = parse(HttpUtil.post(this.baseUrl + "/login", params, this.context));
        // Message 3 is sent before the status is read, whatever the outcome.
        this.uiHandler.sendEmptyMessage(3);
        String status = answer.optString("status");
        if ("ok".equals(status)) {
            // authState 2 marks a finished sign-in; onAuthStart sets 1.
            prefs().edit().putInt("authState", 2).commit();
            this.uiHandler.sendEmptyMessage(4);
        } else if ("waitting".equals(status)) {
            prefs().edit().putString("auditSid", parse(answer.optString("info")).optString("auditSid")).commit();
            this.uiHandler.post(new AuthPollRunnable(this));
        } else {
            // A null answer parses as empty, so it lands here with the default retry text.
            showAuthDialog(this, this.userName, this.userPwd, this.loginKey, answer.has("info") ? "登录失败：" + answer.optString("info") : "登录失败，是否重试？", 0);
        }
    }

    static String getTerminalId(ReportThread thread) {
        return thread.prefs().getString("auditSid", "");
    }

    static void showAuthDialog(ReportThread thread, String userName, String userPwd, String appKey, String message, int mode) {
        thread.uiHandler.post(new AuthDialogRunnable(thread, userName, userPwd, appKey, message, mode));
    }

    static void setWaiting(ReportThread thread, boolean waiting) {
        thread.prefs().edit().putBoolean("waiting", waiting).commit();
        if (waiting) {
            // Polls again after 10 seconds while waiting; false only saves the flag.
            thread.uiHandler.postDelayed(new AuthPollRunnable(thread), 10000L);
        }
    }

    static void saveAccessToken(ReportThread thread, String token) {
        thread.prefs().edit().putString("accessToken", token).commit();
    }

    static void onAuthStart(ReportThread thread) {
        thread.prefs().edit().putInt("authState", 1).commit();
    }
}
