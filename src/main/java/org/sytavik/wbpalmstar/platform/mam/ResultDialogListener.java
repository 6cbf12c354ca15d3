/*
 * Button handler for the result dialogs of MAMFormActivity, which acts according to mode. Mode 0
 * just cancels the dialog. Mode 1 returns RESULT_OK with result 1 and the authorize ID to the
 * caller, finishes the activity and notifies the static callback if one is set. Any other mode
 * restarts the flow through start with a number derived from authMode.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class ResultDialogListener implements
        DialogInterface.OnClickListener {

    final MAMFormActivity activity;

    private final String authorizeId;

    private final int mode;

    ResultDialogListener(MAMFormActivity activity, int i, String s) {
        this.activity = activity;
        this.mode = i;
        authorizeId = s;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        if (mode == 0)
            dialoginterface.cancel();
        else if (mode == 1) {
            Intent intent = new Intent();
            intent.putExtra("result", 1);
            intent.putExtra("authorizeID", authorizeId);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
            // callback is static and may be unset, so it is null-checked; it is notified after
            // finish has been called.
            if (MAMFormActivity.callback != null)
                MAMFormActivity.callback.onFinish();
        } else {
            // authMode Passive maps to 2, Active to 1, and anything else, including null, to 0.
            int j;
            if ("Passive".equals(activity.authMode))
                j = 2;
            else if ("Active".equals(activity.authMode))
                j = 1;
            else
                j = 0;
            activity.start(j);
        }
    }
}
