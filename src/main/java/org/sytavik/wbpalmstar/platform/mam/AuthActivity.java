/*
 * Collects what the authorization screens share. onCreate reads the server URL and the Intent's
 * termId, appId, authMode and strictMode. The state accessors read and write the preferences file
 * named by AnalyticsConstants.PREFS_NAME. showProgress and showDialog give every screen the same
 * dialogs. buildForm and readForm turn the server's field list into views and back into name/value
 * pairs. A subclass calls super.onCreate first, because setLayout, find and the tasks use the
 * fields and the EUExUtil setup done there.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsConstants;

// What the four authorization screens do alike: their Intent, the state they keep in the
// preferences shared with ReportThread, their dialogs and the application form.
abstract class AuthActivity extends Activity {
    Context context;
    /**
     * Read from the resource string "platform_server_url"; the tasks append their paths to it.
     */
    String serverUrl;
    String termId;
    String appId;
    String authMode;
    boolean strictMode;
    String auditSid;
    String authSid;
    /**
     * Created on the first showProgress and reused after that.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        // Runs before any layout or id lookup through EUExUtil in setLayout and find.
        EUExUtil.init(this);
        this.serverUrl = ResoureFinder.getInstance().getString(this, "platform_server_url");
        Intent intent = getIntent();
        // Each string extra is null when the Intent lacks it; strictMode falls back to false.
        this.termId = intent.getStringExtra("termId");
        this.appId = intent.getStringExtra("appId");
        this.authMode = intent.getStringExtra("authMode");
        this.strictMode = intent.getBooleanExtra("strictMode", false);
    }

    final SharedPreferences prefs() {
        return getSharedPreferences(AnalyticsConstants.PREFS_NAME, MODE_PRIVATE);
    }

    // "accessToken" or "auditSid"
    final String getSaved(String key) {
        return prefs().getString(key, null);
    }

    final void putSaved(String key, String value) {
        // commit writes synchronously, so a read made right after sees the new value.
        prefs().edit().putString(key, value).commit();
    }

    // 1 application sent, 2 authorized
    final int getState() {
        // 0 is the default when nothing has been saved: no application sent and no authorization.
        return prefs().getInt("authState", 0);
    }

    // The access token is kept with the state when one is given.
    final void saveState(int state, String token) {
        // The state and the token go out in one commit, so they change together.
        SharedPreferences.Editor edit = prefs().edit().putInt("authState", state);
        if (token != null) {
            edit.putString("accessToken", token);
        }
        edit.commit();
    }

    final boolean isWaiting() {
        return prefs().getBoolean("waiting", false);
    }

    final void setWaiting(boolean waiting) {
        prefs().edit().putBoolean("waiting", waiting).commit();
    }

    // null shows the default text
    final void showProgress(String message) {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
            // Not cancelable, so the back key can't dismiss it while a task runs.
            this.progressDialog.setCancelable(false);
        }
        this.progressDialog.setMessage(message == null ? "请稍候..." : message);
        this.progressDialog.show();
    }

    final void showDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setTitle("提示").setMessage(message).setCancelable(false)
                .setPositiveButton("确定", listener).show();
    }

    final void setLayout(String name) {
        setContentView(EUExUtil.getResLayoutID(name));
    }

    final View find(String idName) {
        return findViewById(EUExUtil.getResIdID(idName));
    }

    /**
     * Needs a non-null string. "" fails because the pattern asks for at least one digit; "0123"
     * passes and "12a" fails.
     */
    static boolean isDigits(String s) {
        return s.matches("[0-9]+");
    }

    // The server's fields, {"name","label"}, each an input, or a WheelView to pick one of its "options".
    final void buildForm(LinearLayout layout, JSONArray fields) throws JSONException {
        // Old views are cleared first, so building a second time replaces the form instead of
        // adding to it.
        layout.removeAllViews();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            TextView label = new TextView(this);
            label.setText(field.getString("label"));
            layout.addView(label);
            View input;
            // A field with "options" becomes a wheel that starts on its first option, with every
            // entry read as a string.
            if (field.has("options")) {
                JSONArray options = field.getJSONArray("options");
                String[] items = new String[options.length()];
                for (int j = 0; j < items.length; j++) {
                    items[j] = options.getString(j);
                }
                WheelView wheel = new WheelView(this);
                wheel.setAdapter(new WheelAdapter(items));
                input = wheel;
            } else {
                input = new EditText(this);
            }
            // The field name goes in the tag, and readForm sends it as the pair's name; labels get
            // no tag.
            input.setTag(field.getString("name"));
            layout.addView(input);
        }
    }

    final List<NameValuePair> readForm(LinearLayout layout) {
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        // Children are walked in order, so the pairs follow the server's field order. Labels are
        // plain TextViews and match neither branch, so they are skipped.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof WheelView) {
                WheelView wheel = (WheelView) view;
                // A wheel sends the item at its current index; an EditText sends its text, which
                // may be empty.
                values.add(new BasicNameValuePair((String) view.getTag(), wheel.adapter.getItem(wheel.currentItem)));
            } else if (view instanceof EditText) {
                values.add(new BasicNameValuePair((String) view.getTag(), ((EditText) view).getText().toString()));
            }
        }
        return values;
    }
}
