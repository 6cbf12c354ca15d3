/*
 * Chinese texts of a dialog that offers the network settings when no connection is available.
 */
package org.sytavik.wbpalmstar.engine;

public final class EngineStrings {
    public static final String dialogTitle = "提示";
    public static final String dialogMessage = "网络连接不可用，是否进行设置？";
    public static final String positiveLabel = "设置";
    public static final String negativeLabel = "取消";
}
