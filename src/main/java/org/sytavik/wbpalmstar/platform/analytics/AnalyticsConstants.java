package org.sytavik.wbpalmstar.platform.analytics;

/**
 * Names shared across the analytics package.
 */
public final class AnalyticsConstants {
    // The one preferences file of the analytics session, the update state and the sign-in state.
    public static final String PREFS_NAME = "wbpalmstar_platform";
}
