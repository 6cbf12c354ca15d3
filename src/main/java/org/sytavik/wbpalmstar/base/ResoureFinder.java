package org.sytavik.wbpalmstar.base;

import android.content.Context;

/**
 * Looks up resources by name in the app's own package, through one shared instance.
 */
public final class ResoureFinder {
    private static final ResoureFinder instance = new ResoureFinder();

    public static ResoureFinder getInstance() {
        return instance;
    }

    // A string resource by name; null when there is none.
    public String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier answers 0 for an unknown name.
        return id == 0 ? null : context.getString(id);
    }
}
