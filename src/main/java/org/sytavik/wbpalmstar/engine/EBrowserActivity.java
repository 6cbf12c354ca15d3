/*
 * Sets up storage paths, resource lookup and an analytics session when created, then shows the app
 * name centred as its only view. The session follows the activity's life: it becomes active on
 * each resume, goes to the background on each pause, and its reporting stops on destroy.
 * Registered listeners are called with event 3 once, on the first resume.
 */
package org.sytavik.wbpalmstar.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.universalex.EUExEventListener;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsManager;
import org.sytavik.wbpalmstar.widgetone.dataservice.WidgetStorage;

// The app's start: runs the analytics session for as long as it lives.
public class EBrowserActivity extends Activity {
    public static boolean errorReportEnabled = false;
    public final AnalyticsManager analytics = new AnalyticsManager();
    private final List<EUExEventListener> listeners = new ArrayList<EUExEventListener>();
    private boolean up;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so paths built from it later, such as download targets, lie under the app's
        // files directory with a trailing slash.
        WidgetStorage.rootPath = getFilesDir().getAbsolutePath() + "/";
        EUExUtil.init(this);
        // Null when the app has no "appkey" string resource; the same value goes to all three
        // analytics calls below.
        String appKey = ResoureFinder.getInstance().getString(this, "appkey");
        AnalyticsManager.setAppKey(appKey);
        AnalyticsManager.loadConfig(this, appKey);
        this.analytics.start(appKey, this);
        TextView name = new TextView(this);
        name.setText(ResoureFinder.getInstance().getString(this, "app_name"));
        name.setGravity(Gravity.CENTER);
        name.setTextSize(24);
        setContentView(name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.analytics.onBecomeActive();
        if (!this.up) {
            this.up = true;
            // A copy is walked, so a listener that unregisters itself inside onEvent does not
            // break the loop.
            for (EUExEventListener listener : new ArrayList<EUExEventListener>(this.listeners)) {
                listener.onEvent(3);
            }
        }
    }

    @Override
    protected void onPause() {
        this.analytics.onBecomeBackground();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.analytics.stopReporting();
        super.onDestroy();
    }

    public void registerAppEventListener(EUExEventListener listener) {
        this.listeners.add(listener);
    }

    public void unRegisterAppEventListener(EUExEventListener listener) {
        this.listeners.remove(listener);
    }
}
