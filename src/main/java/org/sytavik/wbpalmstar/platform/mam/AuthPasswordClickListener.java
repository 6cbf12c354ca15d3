/*
 * Checks the typed access password before DirectAuthRunnable is started through the activity's
 * runTask. Empty input, or anything that is not 16 characters accepted by AuthActivity.isDigits,
 * only shows a long toast.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

final class AuthPasswordClickListener implements View.OnClickListener {

    final MAMFormActivity activity;

    AuthPasswordClickListener(MAMFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        String pwd = activity.passwordInput.getText().toString();
        if (TextUtils.isEmpty(pwd))
            Toast.makeText(activity.context, "\u8ba4\u8bc1\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a!",
                    Toast.LENGTH_LONG).show();
        else if (pwd.length() == 16 &&
                AuthActivity.isDigits(pwd)) {
            // For example, a 16-digit entry gets here, while a 15-digit entry falls through to the
            // toast.
            activity.runTask(new DirectAuthRunnable(activity, pwd));
        } else {
            Toast.makeText(activity.context,
                    "\u8ba4\u8bc1\u5bc6\u7801\u5fc5\u987b\u4e3a16\u4f4d\u6570\u5b57!", Toast.LENGTH_LONG).show();
        }
    }
}
