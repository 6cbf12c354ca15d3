/*
 * Looks up resource ids by name and type in the app's own package; init must run before any
 * lookup, and a missing resource gives 0.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public final class EUExUtil {
    private static Context context;

    public static void init(Context context) {
        // The application context is kept, so this static field does not hold the activity.
        EUExUtil.context = context.getApplicationContext();
    }

    public static int getResLayoutID(String name) {
        return getResId(name, "layout");
    }

    public static int getResIdID(String name) {
        return getResId(name, "id");
    }

    private static int getResId(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
