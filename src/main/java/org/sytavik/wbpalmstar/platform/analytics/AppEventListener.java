/*
 * Waits for engine event 3. When the analytics manager already has a report thread, it starts
 * reporting and unregisters itself from the hosting EBrowserActivity, so later events no longer
 * reach it.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.engine.universalex.EUExEventListener;

final class AppEventListener implements EUExEventListener {
    final AnalyticsManager host;

    AppEventListener(AnalyticsManager analyticsManager) {
        this.host = analyticsManager;
    }

    @Override
    public final boolean onEvent(int event) {
        // Both checks are needed: other event codes are ignored, and a null report thread leaves
        // the listener registered for a later event.
        if (3 == event && this.host.reportThread != null) {
            this.host.reportThread.startReporting();
            if (AnalyticsManager.appContext instanceof EBrowserActivity) {
                ((EBrowserActivity) AnalyticsManager.appContext).unRegisterAppEventListener(this.host.appEventListener);
            }
        }
        return false;
    }
}
