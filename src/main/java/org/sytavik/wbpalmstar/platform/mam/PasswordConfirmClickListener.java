/*
 * Reads the password field and starts a PolicyDirectAuthTask with the typed text only when it is
 * exactly 16 characters long and passes AuthActivity.isDigits. Empty or malformed input shows a
 * long toast and sends nothing.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

final class PasswordConfirmClickListener
  implements View.OnClickListener
{
  final PolicyActivity activity;

  PasswordConfirmClickListener(PolicyActivity paramPolicyActivity)
  {
    this.activity = paramPolicyActivity;
  }
  
  public final void onClick(View paramView)
  {
    String str = this.activity.passwordEdit.getText().toString();
    if (TextUtils.isEmpty(str))
    {
      Toast.makeText(this.activity, "认证密码不能为空!", Toast.LENGTH_LONG).show();
      return;
    }
    if ((str.length() != 16) || (!AuthActivity.isDigits(str)))
    {
      Toast.makeText(this.activity, "认证密码必须为16位数字!", Toast.LENGTH_LONG).show();
      return;
    }
    new PolicyDirectAuthTask(this.activity, str).execute();
  }
}
