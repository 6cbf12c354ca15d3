package org.sytavik.wbpalmstar.platform.mam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

// The result dialogs of PolicyActivity, Policy2Activity and PolicyInfoActivity, as ResultDialogListener:
// 0 closes the dialog, 1 finishes with result 1 and the authorizeID, 2 lets the user try again.
final class PolicyResultListener implements DialogInterface.OnClickListener {

    final PolicyScreen screen;

    private final int mode;

    private final String authorizeId;

    PolicyResultListener(PolicyScreen screen, int mode, String authorizeId) {
        this.screen = screen;
        this.mode = mode;
        this.authorizeId = authorizeId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (mode == 0) {
            // Only closes the dialog; the screen stays as it is.
            dialog.cancel();
        } else if (mode == 1) {
            Intent intent = new Intent();
            intent.putExtra("result", 1);
            intent.putExtra("authorizeID", authorizeId);
            // Through PolicyScreen, so one listener finishes any of the three screens.
            screen.setResult(Activity.RESULT_OK, intent);
            screen.finish();
        } else {
            // Any mode other than 0 and 1 retries.
            screen.retry();
        }
    }
}
