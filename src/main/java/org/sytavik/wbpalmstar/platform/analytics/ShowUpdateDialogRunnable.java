/*
 * Builds the update dialog on the report thread's context and stores its views in shared
 * ReportThread fields that DownloadTask and the click listeners use later. It shows a
 * non-cancelable AlertDialog and replaces its window content with the inflated layout. It then
 * looks up the title, content, button layout, both buttons and the progress bar by resource name,
 * and wires the left button to a download of the given url. Finally it sets dialog state 3 when
 * the update is forced and 0 otherwise.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

final class ShowUpdateDialogRunnable implements Runnable {
    final ReportThread manager;
    private final UpdateInfo info;
    private final String url;

    ShowUpdateDialogRunnable(ReportThread manager, UpdateInfo info, String url) {
        this.manager = manager;
        this.info = info;
        this.url = url;
    }

    @Override
    public final void run() {
        // Inflated with a null parent because it becomes the dialog window's content, not the
        // child of an existing view.
        View layoutView = ((LayoutInflater) this.manager.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(EUExUtil.getResLayoutID("platform_update_alert_layout"), null);
        this.manager.updateDialog = new AlertDialog.Builder(this.manager.context).setCancelable(false).create();
        // show() must come before setContentView, because showing an AlertDialog installs its
        // default layout, which would replace content set earlier.
        this.manager.updateDialog.show();
        Window dialogWindow = this.manager.updateDialog.getWindow();
        dialogWindow.setContentView(layoutView);
        this.manager.titleView = (TextView) layoutView.findViewById(EUExUtil.getResIdID("platform_update_alert_title_textview"));
        this.manager.contentView = (TextView) layoutView.findViewById(EUExUtil.getResIdID("platform_update_alert_content_textview"));
        this.manager.buttonLayout = (RelativeLayout) layoutView.findViewById(EUExUtil.getResIdID("platform_update_alert_button_relativelayout"));
        this.manager.leftButton = (Button) layoutView.findViewById(EUExUtil.getResIdID("platform_update_alert_left_button"));
        // DownloadClickListener reaches the report thread through this runnable's manager field.
        this.manager.leftButton.setOnClickListener(new DownloadClickListener(this, this.url, this.info));
        this.manager.rightButton = (Button) layoutView.findViewById(EUExUtil.getResIdID("platform_update_alert_right_button"));
        this.manager.rightButton.setOnClickListener(new RightButtonClickListener(this));
        // Must be assigned before a progress-showing DownloadTask runs, since that task calls
        // setMax and setProgress on it.
        this.manager.progressBar = (ProgressBar) layoutView.findViewById(EUExUtil.getResIdID("platform_update_alert_progressbar"));
        if (this.info.force) {
            ReportThread.setDialogState(this.manager, 3);
        } else {
            ReportThread.setDialogState(this.manager, 0);
        }
    }
}
