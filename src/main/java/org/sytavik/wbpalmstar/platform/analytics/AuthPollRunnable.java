package org.sytavik.wbpalmstar.platform.analytics;

// On the main thread: asks whether the terminal is approved yet.
final class AuthPollRunnable implements Runnable {
    final ReportThread manager;

    AuthPollRunnable(ReportThread manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        // No poll after shutdown; the credentials are the ones the last login stored.
        if (!this.manager.stopped) {
            new AuthTask(this.manager, this.manager.userName, this.manager.userPwd, this.manager.loginKey, this.manager.baseUrl).execute();
        }
    }
}
