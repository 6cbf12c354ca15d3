/*
 * Figures of one timed event, kept in pageStats under its key.
 */
package org.sytavik.wbpalmstar.platform.analytics;

final class PageStat {
    int type;
    long startTime;
    int count;
    String params;
    long duration;
}
