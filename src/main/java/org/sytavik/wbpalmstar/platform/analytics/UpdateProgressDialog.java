/*
 * Builds a dialog with a horizontal progress bar over a centered percent label. setProgress
 * updates the bar and the label together, reset puts both back to zero, and complete only
 * dismisses the dialog. The handler is created with the dialog and handed out by getHandler.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

// A progress bar with its percent, driven through getHandler(): 0-100 progress (100 closes it
// after 1 s), -2 a toast of obj, -3 back to 0.
public class UpdateProgressDialog extends Dialog {
    final ProgressBar progressBar;
    final TextView percentView;
    private final ProgressHandler handler = new ProgressHandler(this);

    public UpdateProgressDialog(Context context) {
        super(context);
        setTitle("正在更新");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);
        this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 makes each progress value its own percent.
        this.progressBar.setMax(100);
        layout.addView(this.progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        this.percentView = new TextView(context);
        this.percentView.setGravity(Gravity.CENTER);
        layout.addView(this.percentView);
        setContentView(layout);
        // Called here so the label reads "0%" from the start instead of being empty.
        reset();
    }

    public Handler getHandler() {
        return this.handler;
    }

    // Negative values are codes, not progress: they leave the bar as it is.
    void setProgress(int progress) {
        if (progress >= 0) {
            this.progressBar.setProgress(progress);
            // The label is built from the raw value, e.g. 42 shows "42%", so it is not capped at
            // 100 the way the bar is.
            this.percentView.setText(progress + "%");
        }
    }

    void reset() {
        setProgress(0);
    }

    static void complete(UpdateProgressDialog dialog) {
        dialog.dismiss();
    }
}
