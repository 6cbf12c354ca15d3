package org.sytavik.wbpalmstar.platform.crypto;

/**
 * Stand-in. The "appstatus" feature flags are kept encrypted by the code so that a reader can't
 * see or change them; this stand-in holds no key and decodes nothing: it always refuses, and
 * AnalyticsManager.loadConfig keeps the flags' defaults.
 */
public final class Decryptor {
    /**
     * Always throws UnsupportedOperationException; data, length and key are never read.
     */
    public static byte[] decrypt(byte[] data, int length, String key) {
        throw new UnsupportedOperationException("no key for the appstatus resource in this build");
    }
}
