/*
 * Click handler that reads the activity's form layout into a FormSubmitRunnable and passes it to
 * the activity's runTask.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {

    final MAMFormActivity activity;

    ActionClickListener(MAMFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.runTask(new FormSubmitRunnable(activity, activity.readForm(activity.formLayout)));
    }
}
