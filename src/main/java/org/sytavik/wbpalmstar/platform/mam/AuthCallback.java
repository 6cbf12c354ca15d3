package org.sytavik.wbpalmstar.platform.mam;

// Told when MAMFormActivity closes with the terminal authorized (MAMFormActivity.callback).
public interface AuthCallback {
    /**
     * Called once the terminal is authorized; no result is passed.
     */
    void onFinish();
}
