package org.sytavik.wbpalmstar.platform.analytics;

import android.app.Activity;
import android.view.View;

// The update dialog's right button: later (0), cancel the download (1), cancel the retry (2; a forced
// update goes back to its update/exit offer), exit (3).
final class RightButtonClickListener implements View.OnClickListener {
    final ShowUpdateDialogRunnable parent;

    RightButtonClickListener(ShowUpdateDialogRunnable parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(View view) {
        ReportThread manager = this.parent.manager;
        int state = manager.dialogState;
        if (state == 1) {
            // A cancelled task reports nothing: what it has is kept here for a resume.
            DownloadTask task = manager.download;
            if (task != null) {
                task.cancel(true);
                // Cleared so a second click in state 1 finds no task and only moves to state 2.
                manager.download = null;
                // Only a task that got some bytes is reported, with its url, total length and byte
                // count so far.
                if (task.downloaded > 0) {
                    ReportThread.onDownloadFinished(manager, task.url, task.totalLength, task.downloaded);
                }
            }
            ReportThread.setDialogState(manager, 2);
        } else if (state == 2 && manager.info.force) {
            ReportThread.setDialogState(manager, 3);
        } else {
            // States 0 and 3, and 2 without a forced update, close the dialog; only 3 also
            // finishes an Activity context.
            manager.updateDialog.dismiss();
            if (state == 3 && manager.context instanceof Activity) {
                ((Activity) manager.context).finish();
            }
        }
    }
}
