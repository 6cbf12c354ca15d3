/*
 * Retry button of the failed sign-in dialog: starts the login again with the credentials it was
 * built with.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.DialogInterface;

final class AuthRetryListener implements DialogInterface.OnClickListener {
    final ReportThread manager;
    private final String userName;
    private final String userPwd;
    private final String appKey;

    AuthRetryListener(ReportThread manager, String userName, String userPwd, String appKey) {
        this.manager = manager;
        this.userName = userName;
        this.userPwd = userPwd;
        this.appKey = appKey;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Runs on the main thread, where login can open its progress dialog.
        this.manager.login(this.userName, this.userPwd, this.appKey);
    }
}
