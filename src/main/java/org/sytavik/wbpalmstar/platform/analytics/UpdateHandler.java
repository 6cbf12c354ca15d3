/*
 * Runs report thread work on the given Looper, chosen by message code. Code 0 starts reporting,
 * clears the analytics pending index, resets state and checks for updates. Code 1 reports an event
 * from a comma-separated string, and 2 starts a silent download. Codes 3 and 4 dismiss the
 * progress and wait dialogs, and 5 shows an update from a semicolon-separated string.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class UpdateHandler extends Handler {
    final ReportThread manager;

    UpdateHandler(ReportThread manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                this.manager.startReporting();
                this.manager.analytics.pendingIndex = -1;
                ReportThread.resetState(this.manager);
                ReportThread.checkUpdate(this.manager);
                return;
            case 1:
                // msg.obj needs at least three comma-separated parts: "a,b,c" gives
                // reportEvent("a","b","c"). Fewer parts throw ArrayIndexOutOfBoundsException, and
                // a comma inside a part shifts the fields.
                String[] arg = ((String) msg.obj).split(",");
                this.manager.reportEvent(arg[0], arg[1], arg[2]);
                return;
            case 2:
                UpdateInfo info = (UpdateInfo) msg.obj;
                if (this.manager.download != null) {
                    this.manager.download.cancel(true);
                    this.manager.download = null;
                }
                // false means the task never touches the progress bar, so it can run while no
                // update dialog exists.
                this.manager.download = new DownloadTask(this.manager, false);
                // Same mode choice as the download button: modes 0 and 2 start from scratch, and
                // other modes resume from info.downloaded of info.totalLength.
                if (this.manager.downloadMode == 0 || this.manager.downloadMode == 2) {
                    this.manager.download.execute(new Object[]{info.url});
                    return;
                } else {
                    this.manager.download.execute(new Object[]{info.url, Integer.valueOf(info.downloaded), Integer.valueOf(info.totalLength)});
                    return;
                }
            case 3:
                // A null dialog is skipped, so codes 3 and 4 do nothing before the dialog exists.
                if (this.manager.progressDialog != null) {
                    this.manager.progressDialog.dismiss();
                    return;
                }
                return;
            case 4:
                if (this.manager.waitDialog != null) {
                    this.manager.waitDialog.dismiss();
                    return;
                }
                return;
            case 5:
                // Needs at least three semicolon-separated fields, passed in order to showUpdate.
                String[] diff = ((String) msg.obj).split(";");
                ReportThread.showUpdate(this.manager, diff[0], diff[1], diff[2]);
                return;
            default:
                return;
        }
    }
}
