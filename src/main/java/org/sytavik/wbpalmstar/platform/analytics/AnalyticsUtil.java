/*
 * Small stateless string helpers used to build analytics records and tokens: hashing, formatting,
 * URL encoding, a preference read, and short descriptions of the device and its network. md5
 * returns null and encode returns its input when their work throws, so callers get a value instead
 * of an exception.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public final class AnalyticsUtil {

    // Lower-case hex MD5 of the parts joined.
    public static String md5(String[] parts) {
        // Parts are joined with no separator, so {"ab","c"} and {"a","bc"} give the same digest; a
        // null part adds the text "null".
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            joined.append(part);
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(joined.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The mask turns a negative byte into 0..255, so -1 prints as "ff"; the 16 digest
                // bytes always give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    static String timestamp() {
        // Uses the device's default time zone and a 24-hour clock.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            // Also covers a null input, which URLEncoder rejects with an exception.
            return s;
        }
    }

    // "key=value" pairs joined by commas; "" for no map.
    static String formatMap(Map map) {
        StringBuilder out = new StringBuilder();
        if (map != null) {
            for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                // A comma goes before every pair but the first: {a=1, b=2} gives "a=1,b=2", in the
                // map's iteration order.
                out.append(out.length() > 0 ? "," : "").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return out.toString();
    }

    static String getStoredValue(Context context, String prefs, String key) {
        // A null key or a missing one both give "".
        return key == null ? "" : context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(key, "");
    }

    // The screen, as width x height in pixels.
    static String getDeviceDetail(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    static String getCarrierDetail(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    static String getNetworkDetail(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Otherwise the active network's type name, such as "WIFI".
        return info == null ? "none" : info.getTypeName();
    }

    // The user's locale.
    static String getLocationDetail(Context context) {
        return context.getResources().getConfiguration().locale.toString();
    }

    static String getClientDetail() {
        return "Android SDK " + Build.VERSION.SDK_INT;
    }

    static String buildToken(String appKey, String encodedKey) {
        // The digest of appKey followed directly by encodedKey.
        return md5(new String[]{appKey, encodedKey});
    }
}
