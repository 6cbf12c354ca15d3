/*
 * Runs the login request on the thread that login starts, off the main thread.
 */
package org.sytavik.wbpalmstar.platform.analytics;

final class LoginRunnable implements Runnable {
    final ReportThread manager;

    LoginRunnable(ReportThread manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        this.manager.postLogin();
    }
}
