/*
 * Handles the update dialog's download button by replacing any running download with a fresh
 * progress-showing DownloadTask. Modes 0 and 2 start from the URL alone. Other modes pass the
 * saved downloaded and totalLength from UpdateInfo so the task resumes from that offset. The
 * dialog is then set to state 1.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.view.View;

final class DownloadClickListener implements View.OnClickListener {
    final ShowUpdateDialogRunnable parent;
    private final String url;
    private final UpdateInfo info;

    DownloadClickListener(ShowUpdateDialogRunnable parent, String url, UpdateInfo info) {
        this.parent = parent;
        this.url = url;
        this.info = info;
    }

    @Override
    public final void onClick(View arg0) {
        if (this.parent.manager.download != null) {
            this.parent.manager.download.cancel(true);
            this.parent.manager.download = null;
        }
        this.parent.manager.download = new DownloadTask(this.parent.manager, true);
        if (this.parent.manager.downloadMode == 0 || this.parent.manager.downloadMode == 2) {
            this.parent.manager.download.execute(new Object[]{this.url});
        } else {
            this.parent.manager.download.execute(new Object[]{this.url, Integer.valueOf(this.info.downloaded), Integer.valueOf(this.info.totalLength)});
        }
        ReportThread.setDialogState(this.parent.manager, 1);
    }
}
