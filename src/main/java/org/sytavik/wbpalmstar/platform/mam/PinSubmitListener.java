/*
 * Checks the pin entered on PolicyInfoActivity and starts an AuthCheckTask with it when it is
 * exactly six characters. Any other length, including empty input, only shows a long toast.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

final class PinSubmitListener implements View.OnClickListener {

    final PolicyInfoActivity activity;

    PinSubmitListener(PolicyInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        String pin = activity.verifyCodeInput.getText().toString();
        if (!TextUtils.isEmpty(pin) && pin.length() == 6) {
            new AuthCheckTask(activity, pin).execute();
        } else {
            Toast.makeText(activity, "\u9a8c\u8bc1\u7801\u5fc5\u987b\u662f6\u4f4d\u5bc6\u7801!", Toast.LENGTH_LONG).show();
        }
    }
}
