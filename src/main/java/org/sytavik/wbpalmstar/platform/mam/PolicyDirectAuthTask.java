/*
 * Sends the md5 of a directly entered password to directAt in the background, so the plain
 * password is never sent. On an ok reply, p1 is decrypted with the password into a token, and p2
 * must equal the md5 of that token and the password. Only then is the token saved with
 * saveState(2, ...) and onAuthSuccess called. A mismatch means pending, and other failures show a
 * result dialog.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsUtil;
import org.sytavik.wbpalmstar.platform.analytics.HttpUtil;

final class PolicyDirectAuthTask
  extends AsyncTask<Object, Object, Object>
{
  final PolicyActivity activity;
  private final String pwd;

  PolicyDirectAuthTask(PolicyActivity paramPolicyActivity, String paramString)
  {
    this.activity = paramPolicyActivity;
    this.pwd = paramString;
  }
  
  protected final Object doInBackground(Object[] paramArrayOfObject)
  {
    ArrayList localArrayList = new ArrayList();
    localArrayList.add(new BasicNameValuePair("md5Pwd", AnalyticsUtil.md5(new String[] { this.pwd })));
    String str = HttpUtil.post(this.activity.serverUrl + "/term/" + this.activity.appId + "/directAt", localArrayList, this.activity);
    // An empty reply becomes null, leaving onPostExecute one check for transport failure.
    if (TextUtils.isEmpty(str)) {
      return null;
    }
    return str;
  }
  
  protected final void onPostExecute(Object paramObject)
  {
    String str = (String)paramObject;
    // The dialog shown in onPreExecute is closed first, whatever the outcome.
    this.activity.progressDialog.dismiss();
    if (TextUtils.isEmpty(str))
    {
      this.activity.showResult("认证失败，是否重新认证？", 2, null);
      return;
    }
    try
    {
      JSONObject localJSONObject = new JSONObject(str);
      if ("ok".equals(localJSONObject.getString("status")))
      {
        localJSONObject = new JSONObject(localJSONObject.getString("info"));
        String str1 = localJSONObject.getString("p1");
        String str2 = localJSONObject.getString("p2");
        str1 = PasswordCipher.decrypt(str1, this.pwd);
        // p2 must match the digest of the decrypted token and the password
        if (str2.equals(AnalyticsUtil.md5(new String[] { str1, this.pwd })))
        {
          this.activity.saveState(2, str1);
          this.activity.onAuthSuccess();
          return;
        }
        // A failed digest check goes to onAuthPending, not to a failure result.
        this.activity.onAuthPending();
        return;
      }
      // A non-ok status shows code 0, while empty or unreadable replies use the retry code 2.
      this.activity.showResult("您的认证失败，请重新提交申请！", 0, null);
      return;
    }
    catch (Exception localException)
    {
      // This covers bad JSON, a missing p1 or p2, and any exception thrown by decrypt.
      this.activity.showResult("认证失败，是否重新认证？", 2, null);
    }
  }
  
  protected final void onPreExecute()
  {
    this.activity.showProgress(null);
  }
}
