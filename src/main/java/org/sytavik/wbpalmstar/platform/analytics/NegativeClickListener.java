/*
 * Cancel button of the no-network dialog: clears confirming, so a later report pass may offer the
 * dialog again.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener {
    final ConfirmDialogRunnable parent;

    NegativeClickListener(ConfirmDialogRunnable parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.parent.manager.confirming = false;
        dialog.cancel();
    }
}
