package org.sytavik.wbpalmstar.platform.analytics;

// Hands startReporting over to the report thread.
final class ReportRunnable implements Runnable {
    final ReportThread manager;

    ReportRunnable(ReportThread manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        // Now on the report thread, startReporting does the work itself.
        this.manager.startReporting();
    }
}
