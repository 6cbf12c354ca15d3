/*
 * Handles the back control. While infoLayout is GONE, it calls showVerify(false, false, "") and
 * stays on the screen. Otherwise it finishes the activity with RESULT_OK and an Intent whose
 * result extra is -1.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class PolicyInfoBackClickListener
  implements View.OnClickListener
{
  final PolicyInfoActivity activity;

  PolicyInfoBackClickListener(PolicyInfoActivity paramPolicyInfoActivity)
  {
    this.activity = paramPolicyInfoActivity;
  }
  
  public final void onClick(View paramView)
  {
    if (this.activity.infoLayout.getVisibility() == View.GONE)
    {
      this.activity.showVerify(false, false, "");
      return;
    }
    Intent localIntent = new Intent();
    localIntent.putExtra("result", -1);
    this.activity.setResult(Activity.RESULT_OK, localIntent);
    this.activity.finish();
  }
}
