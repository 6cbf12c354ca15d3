/*
 * Shows a sign-in message dialog on the main thread in place of any waiting dialog. Mode 1 stores
 * the new dialog as waitDialog so the next run closes it; other modes add a retry that repeats the
 * login with the same credentials.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.AlertDialog;

// The sign-in dialogs: 1 waiting for approval, 0 failed with a retry.
final class AuthDialogRunnable implements Runnable {
    final ReportThread manager;
    private final String userName;
    private final String userPwd;
    private final String appKey;
    private final String message;
    private final int mode;

    AuthDialogRunnable(ReportThread manager, String userName, String userPwd, String appKey, String message, int mode) {
        this.manager = manager;
        this.userName = userName;
        this.userPwd = userPwd;
        this.appKey = appKey;
        this.message = message;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Dismissed first, so a new message replaces the waiting one.
        if (this.manager.waitDialog != null) {
            this.manager.waitDialog.dismiss();
        }
        // Not cancelable: the user leaves it only through its buttons, or a later run closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.manager.context).setTitle("提示").setMessage(this.message).setCancelable(false);
        if (this.mode == 1) {
            this.manager.waitDialog = builder.show();
        } else {
            builder.setPositiveButton("重试", new AuthRetryListener(this.manager, this.userName, this.userPwd, this.appKey)).setNegativeButton("取消", null).show();
        }
    }
}
