/*
 * Sends GET and form POST requests and returns the body of a 200 answer or null, so callers treat
 * every failure alike. A client certificate set through setupCertificate is loaded lazily into one
 * shared TLS context, used only for HTTPS connections. isReachable separately tests a plain TCP
 * connection to the platform server.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.sytavik.wbpalmstar.base.ResoureFinder;

public final class HttpUtil {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static boolean certificateEnabled;
    private static String certificatePassword;
    private static String certificatePath;
    private static SSLContext sslContext;

    static void setupCertificate(boolean enabled, String password, String path) {
        certificateEnabled = enabled;
        certificatePassword = password;
        certificatePath = path;
        // Cleared so the next HTTPS request rebuilds the context with the new path and password.
        sslContext = null;
    }

    // The body on 200, null on any failure.
    public static String get(String url, Context context) {
        return request(url, null, context);
    }

    public static String post(String url, List<NameValuePair> params, Context context) {
        StringBuilder body = new StringBuilder();
        try {
            for (NameValuePair pair : params) {
                // Names and values are form-encoded as UTF-8, a null value sent as empty: appKey=k
                // and record="4;a b" give "appKey=k&record=4%3Ba+b".
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(pair.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            // A null params list also ends here.
            return null;
        }
        return request(url, body.toString(), context);
    }

    // Whether a connection to the platform server can be made.
    static boolean isReachable() {
        Socket socket = new Socket();
        try {
            URL url = new URL(ResoureFinder.getInstance().getString(AnalyticsManager.appContext, "platform_server_url"));
            // A port missing from the URL falls back to the scheme's default, 443 for https; the
            // connect waits up to 3 seconds.
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), 3000);
            return true;
        } catch (Exception e) {
            // A missing server URL resource gives null, which the URL constructor rejects, so that
            // case ends here too.
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    private static String request(String url, String body, Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Up to 5 seconds to connect and 15 between reads; a timeout ends in the catch and
            // returns null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            if (certificateEnabled && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(getSslContext(context).getSocketFactory());
            }
            // A non-null body, even an empty one, makes the request a POST.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until end of stream, then decodes the whole body as UTF-8.
            for (int read; (read = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, read);
            }
            in.close();
            return answer.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // The PKCS12 client certificate, from a file or from the app's assets.
    private static synchronized SSLContext getSslContext(Context context) throws Exception {
        if (sslContext == null) {
            InputStream in = certificatePath.startsWith(ASSET_PREFIX)
                    ? context.getAssets().open(certificatePath.substring(ASSET_PREFIX.length()))
                    : new FileInputStream(certificatePath);
            // A null password is treated as empty; the same array unlocks both the store and its
            // key.
            char[] password = certificatePassword == null ? new char[0] : certificatePassword.toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            in.close();
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Null trust managers leave server checks to the platform's default ones.
            ssl.init(keyManagers.getKeyManagers(), null, null);
            // Stored only after every step worked, so a failed load is tried again on the next
            // request.
            sslContext = ssl;
        }
        return sslContext;
    }
}
