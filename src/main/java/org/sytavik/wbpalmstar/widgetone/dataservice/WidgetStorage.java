package org.sytavik.wbpalmstar.widgetone.dataservice;

/**
 * Only static state: rootPath is null until something assigns it, and readers before that see
 * null.
 */
public final class WidgetStorage {
    // The app's storage root, ending in "/"; set by the start.
    public static String rootPath;
}
