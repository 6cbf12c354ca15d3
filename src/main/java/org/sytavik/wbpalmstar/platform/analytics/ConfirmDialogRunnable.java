/*
 * Builds and shows a non-cancelable confirmation dialog whose title, message and button labels
 * come from EngineStrings. Its two buttons go to listeners that receive this runnable and so can
 * reach the shared report thread.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.AlertDialog;
import android.content.Context;

import org.sytavik.wbpalmstar.engine.EngineStrings;

final class ConfirmDialogRunnable implements Runnable {
    final ReportThread manager;
    private final Context context;

    ConfirmDialogRunnable(ReportThread manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public final void run() {
        new AlertDialog.Builder(this.context).setMessage(EngineStrings.dialogMessage).setTitle(EngineStrings.dialogTitle).setCancelable(false).setPositiveButton(EngineStrings.positiveLabel, new PositiveClickListener(this)).setNegativeButton(EngineStrings.negativeLabel, new NegativeClickListener(this)).show();
    }
}
