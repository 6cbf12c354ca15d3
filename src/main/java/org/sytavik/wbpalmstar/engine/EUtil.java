package org.sytavik.wbpalmstar.engine;

import android.content.Context;

import org.sytavik.wbpalmstar.base.ResoureFinder;

/**
 * Engine helpers that read their settings from string resources.
 */
public final class EUtil {
    // The client certificate's password, the string resource "certificate_password"; null when there is none.
    public static String getCertificatePsw(Context context, String appKey) {
        return ResoureFinder.getInstance().getString(context, "certificate_password");
    }
}
