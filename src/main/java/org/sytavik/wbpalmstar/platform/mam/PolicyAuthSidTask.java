/*
 * Checks serverUrl/term/{appId}/authSid in the background and reduces the reply to null for
 * failure, "audit" for pending, or "success" for PolicyActivity. When AuthStatus is auth, a POST
 * to the same path confirms by sending the md5 of the saved accessToken and the AuthSid. On
 * success the AuthSid goes into the activity field and the saved store. onPreExecute opens a
 * progress dialog, which onPostExecute closes before showing the outcome.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsUtil;
import org.sytavik.wbpalmstar.platform.analytics.HttpUtil;

final class PolicyAuthSidTask
  extends AsyncTask<Object, Object, Object>
{
  final PolicyActivity activity;

  PolicyAuthSidTask(PolicyActivity paramPolicyActivity)
  {
    this.activity = paramPolicyActivity;
  }
  
  /**
   * Yields only null, "audit" or "success". Network errors, bad JSON and missing keys all reach
   * the empty catch and return null.
   */
  private String checkAuthStatus()
  {
    String str1 = HttpUtil.get(this.activity.serverUrl + "/term/" + this.activity.appId + "/authSid", this.activity);
    if (!TextUtils.isEmpty(str1)) {
      try
      {
        JSONObject localJSONObject = new JSONObject(str1);
        if ("ok".equals(localJSONObject.getString("status")))
        {
          localJSONObject = new JSONObject(localJSONObject.getString("info"));
          if ("auth".equals(localJSONObject.getString("AuthStatus")))
          {
            List params = new ArrayList();
            params.add(new BasicNameValuePair("md5Code", AnalyticsUtil.md5(new String[] { this.activity.getSaved("accessToken"), localJSONObject.getString("AuthSid") })));
            String answer = HttpUtil.post(this.activity.serverUrl + "/term/" + this.activity.appId + "/authSid", params, this.activity);
            // The AuthSid is stored before the POST answer is read, so it persists even if that
            // answer is empty or pending.
            this.activity.putSaved("authSid", localJSONObject.getString("AuthSid"));
            if (!TextUtils.isEmpty(answer))
            {
              JSONObject reply = new JSONObject(answer);
              if ("ok".equals(reply.getString("status")))
              {
                if ("audit".equals(new JSONObject(reply.getString("info")).getString("AuthStatus"))) {
                  return "audit";
                }
                this.activity.authSid = localJSONObject.getString("AuthSid");
                this.activity.putSaved("authSid", this.activity.authSid);
                return "success";
              }
              // A non-ok answer to the confirming POST counts as pending rather than failure.
              return "audit";
            }
            return null;
          }
          else
          {
            // Every AuthStatus except auth and audit is treated as success.
            if ("audit".equals(localJSONObject.getString("AuthStatus"))) {
              return "audit";
            }
            this.activity.authSid = localJSONObject.getString("AuthSid");
            this.activity.putSaved("authSid", this.activity.authSid);
            return "success";
          }
        }
      }
      catch (Exception localException) {}
      // any other reply is a failure
      return null;
    }
    return null;
  }
  
  protected final Object doInBackground(Object... paramVarArgs)
  {
    return checkAuthStatus();
  }
  
  protected final void onPostExecute(Object paramObject)
  {
    String str = (String)paramObject;
    // The dialog opened in onPreExecute is closed before the result is handled.
    this.activity.progressDialog.dismiss();
    if (TextUtils.isEmpty(str))
    {
      this.activity.showResult("认证失败，是否重新认证？", 2, null);
      return;
    }
    if ("audit".equals(str))
    {
      this.activity.onAuthPending();
      return;
    }
    if ("success".equals(str))
    {
      // showResult receives an empty string instead of null when no AuthSid was set.
      if (TextUtils.isEmpty(this.activity.authSid)) {
        this.activity.authSid = "";
      }
      this.activity.showResult("您已经完成了身份认证", 1, this.activity.authSid);
    }
  }
  
  protected final void onPreExecute()
  {
    this.activity.showProgress(null);
  }
}
