/*
 * Reads the code typed into the given EditText and starts AtVerifyRunnable through the activity's
 * runTask when the code is exactly six characters. Otherwise, including empty input, it shows a
 * long toast. Only the length is checked here.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

final class VerifyCodeClickListener implements View.OnClickListener {

    final MAMFormActivity activity;

    private final EditText codeInput;

    VerifyCodeClickListener(MAMFormActivity activity, EditText edittext) {
        this.activity = activity;
        codeInput = edittext;
    }

    @Override
    public final void onClick(View view) {
        String s = codeInput.getText().toString();
        if (!(TextUtils.isEmpty(s)) && s.length() == 6)
            activity.runTask(new AtVerifyRunnable(activity, s));
        else
            Toast.makeText(activity.context,
                    "\u9a8c\u8bc1\u7801\u5fc5\u987b\u662f6\u4f4d\u5bc6\u7801!", Toast.LENGTH_LONG).show();
    }
}
