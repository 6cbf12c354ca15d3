/*
 * Callback taking an integer event code; EBrowserActivity sends 3 once.
 */
package org.sytavik.wbpalmstar.engine.universalex;

public interface EUExEventListener {
    boolean onEvent(int event);
}
