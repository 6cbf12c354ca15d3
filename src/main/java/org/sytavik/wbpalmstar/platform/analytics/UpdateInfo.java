/*
 * Holds an update's URL, whether it is forced, and its download byte counts.
 */
package org.sytavik.wbpalmstar.platform.analytics;

final class UpdateInfo {
    String url;
    boolean force;
    int downloaded;
    int totalLength;
}
