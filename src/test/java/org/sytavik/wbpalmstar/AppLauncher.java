/*
 * Starts the platform server on the shared port unless the port is already taken, builds the
 * chosen activity with terminal, app, auth-mode and strict-mode extras read from system
 * properties, then lets the main looper run for about three seconds. It then picks the latest
 * dialog if it is showing, or else the activity's window. It prints each visible non-empty text in
 * that window depth first and draws the window into a PNG under target/. A server this run started
 * itself has its received records printed and is stopped; one already running is left alone.
 */
package org.sytavik.wbpalmstar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import platformserver.PlatformServer;

// The start: launches the activity named by -Dactivity (default EBrowserActivity) against the
// platform server stand-in, prints the texts on screen and saves target/<activity>.png.
// Run by the README's start command; not a test by name.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        TestSupport.grantPermissions();
        PlatformServer server = null;
        try {
            server = PlatformServer.start(TestSupport.PORT);
        } catch (Exception alreadyUp) {
            System.out.println("platform server already up on port " + TestSupport.PORT);
        }
        String name = System.getProperty("activity", "EBrowserActivity");
        // The default name maps to the engine package, and any other name is looked up under the
        // mam package. For example, -Dactivity=PolicyActivity loads
        // org.sytavik.wbpalmstar.platform.mam.PolicyActivity.
        Class<?> type = Class.forName(name.equals("EBrowserActivity")
                ? "org.sytavik.wbpalmstar.engine.EBrowserActivity" : "org.sytavik.wbpalmstar.platform.mam." + name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("termId", System.getProperty("termId", "terminal-1"))
                .putExtra("appId", System.getProperty("termId", "terminal-1"))
                .putExtra("authMode", System.getProperty("authMode", "Active"))
                .putExtra("strictMode", Boolean.getBoolean("strictMode"));
        Activity activity = (Activity) Robolectric.buildActivity((Class) type, intent).setup().get();
        long end = System.currentTimeMillis() + 3000L;
        // The condition turns true only once the clock passes end, so this idles the main looper
        // every 20 ms for a fixed three seconds, well inside await's 15 s limit.
        TestSupport.await(() -> System.currentTimeMillis() > end);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        System.out.println("== " + name + " shows:");
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/" + name + ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screenshot: target/" + name + ".png");
        if (server != null) {
            System.out.println("== records the server received: " + server.records());
            server.stop();
        }
    }

    /**
     * A view that is not visible is cut off together with all its children, so no text under a
     * hidden or gone layout is printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
