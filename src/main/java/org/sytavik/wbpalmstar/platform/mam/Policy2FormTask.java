/*
 * Fetches a form description from serverUrl/term/{appKey}/form, keyed by AnalyticsManager.appKey
 * rather than the activity's appId. When the status is ok, it opens PolicyInfoActivity with the
 * reply's info string. An empty reply, another status and malformed JSON all show the same toast.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsManager;
import org.sytavik.wbpalmstar.platform.analytics.HttpUtil;

final class Policy2FormTask
  extends AsyncTask<Object, Object, Object>
{
  final Policy2Activity activity;

  Policy2FormTask(Policy2Activity paramPolicy2Activity)
  {
    this.activity = paramPolicy2Activity;
  }
  
  protected final Object doInBackground(Object[] paramArrayOfObject)
  {
    // The raw reply is returned unchanged; an empty result is handled on the UI thread.
    return HttpUtil.get(this.activity.serverUrl + "/term/" + AnalyticsManager.appKey + "/form", this.activity);
  }
  
  protected final void onPostExecute(Object paramObject)
  {
    String str = (String)paramObject;
    // The null and isShowing checks make this harmless when the dialog was never shown or is
    // already closed.
    if ((this.activity.progressDialog != null) && (this.activity.progressDialog.isShowing())) {
      this.activity.progressDialog.dismiss();
    }
    if (TextUtils.isEmpty(str))
    {
      Toast.makeText(this.activity, "获取信息失败!", Toast.LENGTH_LONG).show();
      return;
    }
    try
    {
      JSONObject localJSONObject = new JSONObject(str);
      if ("ok".equals(localJSONObject.getString("status")))
      {
        PolicyInfoActivity.open(this.activity, localJSONObject.getString("info"));
        return;
      }
      Toast.makeText(this.activity, "获取信息失败!", Toast.LENGTH_LONG).show();
      return;
    }
    catch (JSONException localJSONException)
    {
      // A missing key also lands here, because getString throws JSONException.
      localJSONException.printStackTrace();
      Toast.makeText(this.activity, "获取信息失败!", Toast.LENGTH_LONG).show();
    }
  }
  
  protected final void onPreExecute()
  {
    this.activity.showProgress(null);
  }
}
