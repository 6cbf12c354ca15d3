/*
 * Reads the password field and toasts the reason for a refusal. Only a password of exactly 16
 * digits runs a Policy2DirectAuthTask with it.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

// Policy2Activity's auth password, as PasswordConfirmClickListener: 16 digits, then direct auth.
final class Policy2PasswordClickListener implements View.OnClickListener {

    final Policy2Activity activity;

    Policy2PasswordClickListener(Policy2Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        String password = activity.passwordEdit.getText().toString();
        // isEmpty covers the empty string.
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(activity, "认证密码不能为空!", Toast.LENGTH_LONG).show();
        } else if (password.length() != 16 || !AuthActivity.isDigits(password)) {
            Toast.makeText(activity, "认证密码必须为16位数字!", Toast.LENGTH_LONG).show();
        } else {
            new Policy2DirectAuthTask(activity, password).execute();
        }
    }
}
