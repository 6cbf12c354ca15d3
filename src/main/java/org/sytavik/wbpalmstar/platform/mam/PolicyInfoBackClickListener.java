package org.sytavik.wbpalmstar.platform.mam;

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
    if (this.activity.infoLayout.getVisibility() == 8)
    {
      this.activity.showVerify(false, false, "");
      return;
    }
    Intent localIntent = new Intent();
    localIntent.putExtra("result", -1);
    this.activity.setResult(-1, localIntent);
    this.activity.finish();
  }
}
