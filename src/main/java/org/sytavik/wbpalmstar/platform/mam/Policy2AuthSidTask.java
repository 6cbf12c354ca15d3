package org.sytavik.wbpalmstar.platform.mam;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsUtil;
import org.sytavik.wbpalmstar.platform.analytics.HttpUtil;

final class Policy2AuthSidTask
  extends AsyncTask<Object, Object, Object>
{
  final Policy2Activity activity;

  Policy2AuthSidTask(Policy2Activity paramPolicy2Activity)
  {
    this.activity = paramPolicy2Activity;
  }
  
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
            Object localObject = new ArrayList();
            ((List)localObject).add(new BasicNameValuePair("md5Code", AnalyticsUtil.md5(new String[] { Policy2Activity.access$3200(this.activity), localJSONObject.getString("AuthSid") })));
            localObject = HttpUtil.post(this.activity.serverUrl + "/term/" + this.activity.appId + "/authSid", (List)localObject, this.activity);
            Policy2Activity.access$2500(this.activity, localJSONObject.getString("AuthSid"));
            if (!TextUtils.isEmpty((CharSequence)localObject))
            {
              localObject = new JSONObject((String)localObject);
              if ("ok".equals(((JSONObject)localObject).getString("status")))
              {
                if ("audit".equals(new JSONObject(((JSONObject)localObject).getString("info")).getString("AuthStatus"))) {
                  return "audit";
                }
                this.activity.authSid = localJSONObject.getString("AuthSid");
                Policy2Activity.access$2500(this.activity, this.activity.authSid);
                return "success";
              }
              return "audit";
            }
            return null;
          }
          else
          {
            if ("audit".equals(localJSONObject.getString("AuthStatus"))) {
              return "audit";
            }
            this.activity.authSid = localJSONObject.getString("AuthSid");
            Policy2Activity.access$2500(this.activity, this.activity.authSid);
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
    if (this.activity.authDialog != null)
    {
      this.activity.authDialog.dismiss();
      this.activity.authDialog = null;
    }
    if (TextUtils.isEmpty(str))
    {
      Policy2Activity.access$1500(this.activity, "认证失败，是否重新认证？", 2, null);
      return;
    }
    if ("audit".equals(str))
    {
      this.activity.onAuthPending();
      return;
    }
    if ("success".equals(str))
    {
      if (TextUtils.isEmpty(this.activity.authSid)) {
        this.activity.authSid = "";
      }
      Policy2Activity.access$2900(this.activity, null);
      Policy2Activity.access$1500(this.activity, "您已经完成了身份认证", 1, this.activity.authSid);
    }
  }
  
  protected final void onPreExecute() {}
}
