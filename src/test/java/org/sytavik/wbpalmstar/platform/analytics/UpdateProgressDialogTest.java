/*
 * The dialog's handler reads a message's what: a percent updates the bar and label, -2 shows its
 * object as a toast and keeps the progress, -3 resets to 0, and 100 closes the dialog within one
 * second of looper time.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// A caller drives the dialog through its handler.
@RunWith(RobolectricTestRunner.class)
public class UpdateProgressDialogTest {
    @Test
    public void showsProgressToastResetAndClosesAfter100() {
        UpdateProgressDialog dialog = new UpdateProgressDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        Handler handler = dialog.getHandler();
        handler.sendEmptyMessage(42);
        assertShown(dialog, 42);
        handler.obtainMessage(-2, "下载失败").sendToTarget();
        assertShown(dialog, 42);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        handler.sendEmptyMessage(-3);
        assertShown(dialog, 0);
        handler.sendEmptyMessage(100);
        assertShown(dialog, 100);
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
    }

    private static void assertShown(UpdateProgressDialog dialog, int percent) {
        // The handler runs on the main looper, so it is idled before the bar and the label are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(percent, dialog.progressBar.getProgress());
        assertEquals(percent + "%", dialog.percentView.getText().toString());
    }
}
