/*
 * Records the clicked view's id on PolicyInfoActivity before the task starts, then reads
 * infoLayout into form pairs and submits them with a new PolicyAuditTask.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.view.View;

final class ViewIdClickListener implements View.OnClickListener {

    final PolicyInfoActivity activity;

    ViewIdClickListener(PolicyInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.clickedViewId = v.getId();
        new PolicyAuditTask(activity, activity.readForm(activity.infoLayout)).execute();
    }
}
