package org.sytavik.wbpalmstar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// What the tests share: the manifest's permissions, granted as a device grants them at install for
// target SDK 22, and waiting for the app's threads while the main looper runs.
public final class TestSupport {
    /**
     * servePage binds this same port, so the platform server must be stopped before it is called.
     */
    public static final int PORT = 18086;

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
    }

    // Runs the main looper until the condition holds; fails after 15 s.
    public static void await(Callable<Boolean> condition) throws Exception {
        // The limit is wall-clock time; the looper is idled on every pass so that main-thread
        // posts from background threads get run.
        long end = System.currentTimeMillis() + 15000L;
        while (true) {
            // Idling comes before the check so that work posted since the last pass counts.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20L);
        }
    }

    // Takes the platform server's port and answers every request with a page that is not JSON,
    // as a network's sign-in page does.
    public static HttpServer servePage() throws IOException {
        // Bound to loopback only; a backlog of 0 leaves the queue length to the system default.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        page.createContext("/", ex -> {
            byte[] body = "<html>请先登录网络</html>".getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, because the text is not
            // ASCII.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        page.start();
        return page;
    }
}
