/*
 * Polls serverUrl/term/{saved auditSid}/atWithoutPwd for an access token that needs no password,
 * making one request per task run. A waitting status sets the activity's waiting flag and asks it
 * to keep polling, so the next run sleeps before its request. An ok status saves the accessToken
 * with saveState(2, ...) and reports success. denied, failed, empty or unreadable replies close
 * the dialog and show the retry prompt. The progress dialog stays open across polls until one of
 * these end states closes it.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.platform.analytics.HttpUtil;

final class PolicyAuthPollTask
  extends AsyncTask<Object, Object, Object>
{
  final PolicyActivity activity;

  PolicyAuthPollTask(PolicyActivity paramPolicyActivity)
  {
    this.activity = paramPolicyActivity;
  }
  
  private String fetchWithoutPwd()
  {
    // wait before polling again while authorization is pending
    if (this.activity.isWaitingAuth())
    {
      try
      {
        // The first poll goes out at once, and only runs after a waitting reply wait 10000 ms. An
        // interrupt cuts the wait short and still sends the request.
        Thread.sleep(10000L);
      }
      catch (InterruptedException localInterruptedException)
      {
        localInterruptedException.printStackTrace();
      }
    }
    String str = HttpUtil.get(this.activity.serverUrl + "/term/" + this.activity.getSaved("auditSid") + "/atWithoutPwd", this.activity);
    if (TextUtils.isEmpty(str)) {
      return null;
    }
    return str;
  }
  
  protected final Object doInBackground(Object[] paramArrayOfObject)
  {
    return fetchWithoutPwd();
  }
  
  protected final void onPostExecute(Object paramObject)
  {
    String str = (String)paramObject;
    if (TextUtils.isEmpty(str))
    {
      this.activity.progressDialog.dismiss();
      this.activity.showResult("认证失败，是否重新认证？", 2, null);
      return;
    }
    try
    {
      JSONObject localJSONObject = new JSONObject(str);
      String str1 = localJSONObject.getString("status");
      if ("ok".equals(str1))
      {
        this.activity.progressDialog.dismiss();
        this.activity.setWaiting(false);
        String str2 = localJSONObject.getString("accessToken");
        this.activity.saveState(2, str2);
        this.activity.onAuthSuccess();
        return;
      }
      if ("waitting".equals(str1))
      {
        // The dialog is left open here so the next run reuses it.
        this.activity.setWaiting(true);
        this.activity.continueAuthPolling();
        return;
      }
      if (("denied".equals(str1)) || ("failed".equals(str1)))
      {
        this.activity.progressDialog.dismiss();
        this.activity.setWaiting(false);
        this.activity.showResult("认证失败，是否重新认证？", 2, null);
        return;
      }
    }
    catch (Exception localException) {}
    // an unreadable reply or another status fails as an empty one does
    this.activity.progressDialog.dismiss();
    this.activity.showResult("认证失败，是否重新认证？", 2, null);
  }
  
  protected final void onPreExecute()
  {
    // The waiting dialog is opened only if none is showing, so a chain of polls shows a single
    // dialog.
    if ((this.activity.progressDialog == null) || (!this.activity.progressDialog.isShowing())) {
      this.activity.showProgress("正在等待授权...");
    }
  }
}
