/*
 * Settings button of the no-network dialog: clears confirming so a later report pass may offer it
 * again, and opens the wireless settings.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class PositiveClickListener implements DialogInterface.OnClickListener {
    final ConfirmDialogRunnable parent;

    PositiveClickListener(ConfirmDialogRunnable parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.parent.manager.confirming = false;
        this.parent.manager.context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
