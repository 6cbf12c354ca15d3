/*
 * Drives an UpdateProgressDialog from messages, and every what value, negative codes included, is
 * first set as the progress. After that, 100 schedules -1 one second later, -1 completes the
 * dialog, -2 shows msg.obj as a short toast and -3 resets the dialog.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ProgressHandler extends Handler {
    final UpdateProgressDialog dialog;

    ProgressHandler(UpdateProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void handleMessage(Message msg) {
        this.dialog.setProgress(msg.what);
        if (100 == msg.what) {
            sendEmptyMessageDelayed(-1, 1000L);
        } else if (-1 == msg.what) {
            UpdateProgressDialog.complete(this.dialog);
        } else if (-2 == msg.what) {
            Toast.makeText(this.dialog.getContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
        } else if (-3 == msg.what) {
            this.dialog.reset();
        }
    }
}
