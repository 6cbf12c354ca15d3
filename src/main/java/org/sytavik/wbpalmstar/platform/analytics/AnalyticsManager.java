/*
 * Collects app analytics on Android and hands them to a ReportThread for reporting. Static fields
 * hold the feature flags, app key and context; loadConfig sets the flags, and start and the
 * recording methods check them first, so loadConfig should run before start. Each instance queues
 * view records, event strings and timed event stats in its own lists and maps, and the list-based
 * queues are appended under the list's own lock. start creates or revives the ReportThread, and
 * endEvent moves finished stats into that thread's pageStats. Foreground time and the error-report
 * choice are saved in shared preferences, and buildBasicInfo and collectErrorLog later read them
 * back.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.engine.universalex.EUExEventListener;
import org.sytavik.wbpalmstar.platform.crypto.Decryptor;
import org.sytavik.wbpalmstar.widgetone.dataservice.WidgetStorage;

public final class AnalyticsManager
{
    /**
     * Set by setAppKey, not by start; it is the value saved as "appid" and used for the token and
     * the certificate password.
     */
    public static String appKey;
    /**
     * Set by start and cleared by stopReporting; methods that open preferences need it to be
     * non-null.
     */
    public static Context appContext;
    /**
     * Hex alphabet for loadConfig: the index of a character is its nibble value.
     */
    private static String hexDigits = "0123456789ABCDEF";
    /**
     * Master switch: when false, start and the recording methods return at once.
     */
    public static boolean enabled = true;
    public static boolean eventEnabled = true;
    public static boolean pageEnabled = true;
    public static boolean startEnabled = true;
    public static boolean errorEnabled = true;
    public static boolean pushEnabled = true;
    public static boolean debugMode = false;
    public static boolean fileLog = false;
    public static boolean certificateEnabled = false;
    public static boolean useAppCertificate = false;
    public static boolean optionalFlag = false;
    /**
     * Created once by start and kept if start is called again, so a restarted report thread keeps
     * the same session.
     */
    private String sessionId;
    private String chargeTag;
    public String encodedAppKey;
    public int pendingIndex;
    private String channel;
    private long becomeActiveTime;
    private long totalTime;
    private boolean errorReport = false;
    public int state = -1;
    ReportThread reportThread = null;
    /**
     * Event strings of the form "2;name;time;[params]", appended by logEvent without locking.
     */
    List pendingEvents = new ArrayList();
    /**
     * Timed event stats keyed "name;label", shared by startEvent and endEvent.
     */
    private Map eventStats = new HashMap();
    /**
     * Each entry holds five strings: name, title, time, and the two numbers passed to addWebview.
     */
    public List startViews = new ArrayList();
    /**
     * Each entry holds three strings: name, index and time.
     */
    public List endViews = new ArrayList();
    public String pendingUrl = null;
    /**
     * Registered with the activity in start when the context is an EBrowserActivity.
     */
    EUExEventListener appEventListener = new AppEventListener(this);
    
    /**
     * Saves the type as "localPushMes" with commit, so the value is on disk before PushService
     * starts, then starts PushService with the type as an extra on either path.
     */
    public static void startPushService(final int type) {
        final SharedPreferences sharedPreferences = AnalyticsManager.appContext.getSharedPreferences("saveDate", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("localPushMes", String.valueOf(type));
        edit.commit();
        if (type == 1 && "1".equals(sharedPreferences.getString("pushMes", String.valueOf(type)))) {
            Intent service = new Intent(AnalyticsManager.appContext, PushService.class);
            service.putExtra("type", type);
            AnalyticsManager.appContext.startService(service);
            return;
        }
        final Intent service2 = new Intent(AnalyticsManager.appContext, PushService.class);
        service2.putExtra("type", type);
        AnalyticsManager.appContext.startService(service2);
    }
    
    /**
     * Turns the hex "appstatus" resource into bytes, decrypts them with the given key and reads
     * comma-separated flags. Any exception, such as a missing resource or too few fields, is
     * swallowed, and flags set before the failure stay set.
     */
    public static void loadConfig(final Context context, final String appKey) {
        try {
            // the "appstatus" resource holds hex-encoded, encrypted feature flags
            final String string = ResoureFinder.getInstance().getString(context, "appstatus");
            // Two characters make one byte, so an odd trailing character is ignored.
            final byte[] array = new byte[string.length() / 2];
            for (int i = 0; i < array.length; ++i) {
                // Example: "1A" gives (1 << 4) | 10 = 26.
                array[i] = (byte)(AnalyticsManager.hexDigits.indexOf(string.charAt(i * 2)) << 4 | AnalyticsManager.hexDigits.indexOf(string.charAt(i * 2 + 1)));
            }
            final String[] split = new String(Decryptor.decrypt(array, array.length, appKey)).split(",");
            if (split == null || split.length == 0) {
                return;
            }
            // A "0" in the first field turns analytics off and skips the rest. Fields 1 to 5 can
            // only turn features off and fields 6 to 9 can only turn them on, so a later call
            // never undoes an earlier change.
            if ("0".equals(split[0])) {
                AnalyticsManager.enabled = false;
                return;
            }
            if ("0".equals(split[1])) {
                AnalyticsManager.eventEnabled = false;
            }
            if ("0".equals(split[2])) {
                AnalyticsManager.errorEnabled = false;
            }
            if ("0".equals(split[3])) {
                AnalyticsManager.startEnabled = false;
            }
            if ("0".equals(split[4])) {
                AnalyticsManager.pageEnabled = false;
            }
            if ("0".equals(split[5])) {
                AnalyticsManager.pushEnabled = false;
            }
            if ("1".equals(split[6])) {
                AnalyticsManager.debugMode = true;
            }
            if ("1".equals(split[7])) {
                AnalyticsManager.fileLog = true;
            }
            if ("1".equals(split[8])) {
                AnalyticsManager.certificateEnabled = true;
            }
            if ("1".equals(split[9])) {
                AnalyticsManager.useAppCertificate = true;
            }
        }
        catch (Exception ex) {}
    }
    
    public static void setAppKey(final String appKey) {
        AnalyticsManager.appKey = appKey;
    }
    
    /**
     * When there is no active network, reachability is left to HttpUtil.isReachable.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return HttpUtil.isReachable();
        }
        return activeNetworkInfo.isConnected();
    }
    
    /**
     * shutdown is called before interrupt so a thread blocked in a wait also wakes. Afterwards
     * start must run again before any method that uses reportThread or appContext.
     */
    public final void stopReporting() {
        if (this.reportThread != null) {
            try {
                this.reportThread.shutdown();
                this.reportThread.interrupt();
                this.reportThread = null;
                AnalyticsManager.appContext = null;
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Records are dropped when analytics is off or the name is empty.
     */
    public final void addEndView(final String name, final int index) {
        if (!AnalyticsManager.enabled || TextUtils.isEmpty(name)) {
            return;
        }
        final String[] array = { name, String.valueOf(index), AnalyticsUtil.timestamp() };
        BDebug.d("debug", "setEndView == " + name);
        synchronized (this.endViews) {
            this.endViews.add(array);
        }
    }
    
    /**
     * Picks the client certificate from widget storage or the app assets, then starts the report
     * thread or revives the existing one.
     */
    public final void start(final String appKey, final Context context) {
        if (!AnalyticsManager.enabled) {
            return;
        }
        if (AnalyticsManager.certificateEnabled) {
            String certificatePath;
            if (AnalyticsManager.useAppCertificate) {
                certificatePath = WidgetStorage.rootPath + "widget/wgtRes/clientCertificate.p12";
            }
            else {
                certificatePath = "file:///android_asset/widget/wgtRes/clientCertificate.p12";
            }
            HttpUtil.setupCertificate(AnalyticsManager.certificateEnabled, EUtil.getCertificatePsw(context, AnalyticsManager.appKey), certificatePath);
        }
        else {
            HttpUtil.setupCertificate(AnalyticsManager.certificateEnabled, null, null);
        }
        // Encodes the parameter, while the preferences below store the static appKey from
        // setAppKey.
        this.encodedAppKey = AnalyticsUtil.encode(appKey);
        AnalyticsManager.appContext = context;
        if (this.sessionId == null) {
            this.sessionId = AnalyticsUtil.timestamp();
        }
        // A Java Thread cannot be started twice, so an existing thread is revived by updating its
        // context and clearing stopped instead.
        if (this.reportThread == null) {
            this.reportThread = new ReportThread(context, this, AnalyticsManager.debugMode);
            this.pendingIndex = -1;
            BDebug.d("debug", "startWithAppKey == startWithAppKey");
            this.reportThread.start();
        }
        else {
            this.reportThread.context = context;
            this.pendingIndex = -1;
            this.reportThread.stopped = false;
        }
        if (context instanceof EBrowserActivity) {
            ((EBrowserActivity)context).registerAppEventListener(this.appEventListener);
        }
        final SharedPreferences.Editor edit = AnalyticsManager.appContext.getSharedPreferences(AnalyticsConstants.PREFS_NAME, Context.MODE_PRIVATE).edit();
        edit.putString("appid", AnalyticsManager.appKey);
        edit.commit();
    }
    
    /**
     * Works only after startEvent with the same name and label; otherwise nothing is recorded.
     * Example: started at 1000 ms and ended at 4500 ms gives a duration of 3 s after integer
     * division. The same stat object stays in eventStats and is also put into pageStats.
     */
    public final void endEvent(final String name, final String label) {
        if (!AnalyticsManager.enabled) {
            return;
        }
        final PageStat stat = (PageStat)this.eventStats.get(name + ";" + label);
        if (stat == null) {
            return;
        }
        stat.duration = (System.currentTimeMillis() - stat.startTime) / 1000L;
        this.reportThread.pageStats.put(name + ";" + label, stat);
    }
    
    /**
     * Hands the login to the report thread, so start must have created it.
     */
    public final void login(final String userName, final String userPwd) {
        this.reportThread.login(userName, userPwd, AnalyticsManager.appKey);
    }
    
    /**
     * Empty values fall back: ("", "", 1, 0) records ["application", "application", time, "1",
     * "0"].
     */
    public final void addWebview(final String s, final String s2, final int n, final int n2) {
        if (AnalyticsManager.enabled) {
            final String[] array = new String[5];
            array[0] = TextUtils.isEmpty(s) ? "application" : s;
            array[1] = TextUtils.isEmpty(s2) ? array[0] : s2;
            array[2] = AnalyticsUtil.timestamp();
            array[3] = String.valueOf(n);
            array[4] = String.valueOf(n2);
            BDebug.d("debug", "setStartView == " + s + "==" + s2);
            synchronized (this.startViews) {
                this.startViews.add(array);
            }
        }
    }
    
    /**
     * A repeated start for the same key reuses its stat: count grows, and startTime is reset, so
     * endEvent measures from the latest start.
     */
    public final void startEvent(final String name, final String label, final Map map) {
        if (!AnalyticsManager.enabled) {
            return;
        }
        PageStat stat = (PageStat)this.eventStats.get(name + ";" + label);
        if (stat == null) {
            stat = new PageStat();
            this.eventStats.put(name + ";" + label, stat);
        }
        stat.type = 3;
        stat.startTime = System.currentTimeMillis();
        ++stat.count;
        stat.params = AnalyticsUtil.formatMap(map);
    }
    
    public final void logEvent(final String name, final Map map) {
        if (!AnalyticsManager.enabled) {
            return;
        }
        this.pendingEvents.add("2;" + name + ";" + AnalyticsUtil.timestamp() + ";[" + AnalyticsUtil.formatMap(map) + "]");
    }
    
    /**
     * The saved value takes precedence in collectErrorLog; this field is only the default used
     * when nothing is saved.
     */
    public final void setErrorReport(final boolean errorReport) {
        if (!AnalyticsManager.enabled) {
            return;
        }
        this.errorReport = errorReport;
        final SharedPreferences.Editor edit = AnalyticsManager.appContext.getSharedPreferences(AnalyticsConstants.PREFS_NAME, Context.MODE_PRIVATE).edit();
        edit.putBoolean("errorReport", errorReport);
        edit.commit();
    }
    
    public final void onBecomeActive() {
        if (!AnalyticsManager.enabled) {
            return;
        }
        this.becomeActiveTime = System.currentTimeMillis();
        Log.d("debug", "setAppBecomeActive");
    }
    
    public final void setChargeTag(final String chargeTag) {
        this.chargeTag = chargeTag;
    }
    
    public final void onBecomeBackground() {
        if (!AnalyticsManager.enabled) {
            return;
        }
        // The time since the last onBecomeActive is added in whole seconds; without a prior
        // onBecomeActive there is none to add.
        if (this.becomeActiveTime > 0L) {
            this.totalTime += (System.currentTimeMillis() - this.becomeActiveTime) / 1000L;
        }
        // The total is saved only while a context is set, and buildBasicInfo reads it back from
        // preferences.
        if (AnalyticsManager.appContext != null) {
            final SharedPreferences.Editor edit = AnalyticsManager.appContext.getSharedPreferences(AnalyticsConstants.PREFS_NAME, Context.MODE_PRIVATE).edit();
            edit.putLong("appTotalTime", this.totalTime);
            edit.commit();
            Log.d("debug", "setAppBecomeBackground m_currentAppTime  ==" + this.totalTime);
        }
    }
    
    public final void setChannel(final String channel) {
        this.channel = channel;
    }
    
    // Reads crash output of this app from logcat and builds an error record; returns "" if none was found
    public final String collectErrorLog() {
        // Continues when the saved errorReport setting is true (with a context) or
        // EBrowserActivity.errorReportEnabled is set; otherwise returns null.
        if ((AnalyticsManager.appContext == null
                || !AnalyticsManager.appContext.getSharedPreferences(AnalyticsConstants.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("errorReport", this.errorReport))
                && !EBrowserActivity.errorReportEnabled) {
            return null;
        }
        String report = "";
        Process exec = null;
        try {
            String errorTime = null;
            boolean hasException = false;
            boolean namesPackage = false;
            final String packageName = AnalyticsManager.appContext.getPackageName();
            final ArrayList<String> list = new ArrayList<String>();
            list.add("logcat");
            list.add("-d");
            list.add("-v");
            list.add("time");
            list.add("-s");
            list.add("AndroidRuntime:E");
            list.add("-p");
            list.add(packageName);
            // "-d" dumps the buffer and exits, "-v time" adds timestamps, and "-s
            // AndroidRuntime:E" keeps only error lines from that tag.
            exec = Runtime.getRuntime().exec(list.toArray(new String[list.size()]));
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(exec.getInputStream()), 1024);
            final Time time = new Time();
            time.setToNow();
            String log = "";
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Skips buffer header lines.
                if (line.indexOf("------- beginning") > 0) {
                    continue;
                }
                // On a timestamped line, the text before the first "." up to the ")" becomes the
                // error time, taken from the first such line only. The year comes from the clock
                // because that log format has no year. The header through the ")" and ":" is then
                // cut off.
                if (line.indexOf("):") > 0) {
                    final int index = line.indexOf(")");
                    if (errorTime == null) {
                        errorTime = time.year + "-" + line.substring(0, line.substring(0, index).indexOf("."));
                    }
                    line = line.substring(index + 2);
                }
                if (line.indexOf("thread attach failed") < 0) {
                    log = log + line + '\n';
                }
                if (!hasException && line.toLowerCase().indexOf("exception") >= 0) {
                    hasException = true;
                }
                if (!namesPackage && line.indexOf(packageName) >= 0) {
                    namesPackage = true;
                }
            }
            // Builds a record only when some line mentions "exception" (case-insensitive) and some
            // line names the package.
            if (!log.isEmpty() && hasException && namesPackage) {
                final PackageManager packageManager = AnalyticsManager.appContext.getPackageManager();
                try {
                    // Record type 5: time, version name, device model, Android release, and the
                    // log in braces.
                    report = "5;" + errorTime + ";" + packageManager.getPackageInfo(AnalyticsManager.appContext.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName + ";" + Build.MODEL + ";Android " + Build.VERSION.RELEASE + ";{" + log + "}";
                }
                catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex2) {
            return report;
        }
        finally {
            if (exec != null) {
                exec.destroy(); // closes its streams too
            }
        }
        try {
            // Clears the log so the same crash is not read again; this step is reached only when
            // no exception occurred above.
            Runtime.getRuntime().exec("logcat -c");
        }
        catch (Exception ex3) {}
        return report;
    }
    
    /**
     * Builds record type 4 from the app key, the stored charge value, channel, device, carrier,
     * network, session, token, saved foreground seconds, location and client details. Returns null
     * when no context is set.
     */
    public final String buildBasicInfo() {
        if (AnalyticsManager.appContext != null) {
            final TelephonyManager telephonyManager = (TelephonyManager)AnalyticsManager.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            final SharedPreferences sharedPreferences = AnalyticsManager.appContext.getSharedPreferences(AnalyticsConstants.PREFS_NAME, Context.MODE_PRIVATE);
            return "4;" + AnalyticsManager.appKey + ";" + AnalyticsUtil.getStoredValue(AnalyticsManager.appContext, AnalyticsConstants.PREFS_NAME, this.chargeTag) + ";" + this.channel + ";" + Build.MODEL + ";Android " + Build.VERSION.RELEASE + ";" + telephonyManager.getDeviceId() + ";" + AnalyticsUtil.getDeviceDetail(AnalyticsManager.appContext) + ";" + AnalyticsUtil.getCarrierDetail(AnalyticsManager.appContext) + ";" + AnalyticsUtil.getNetworkDetail(AnalyticsManager.appContext) + ";" + this.sessionId + ";" + AnalyticsUtil.buildToken(AnalyticsManager.appKey, this.encodedAppKey) + ";" + sharedPreferences.getLong("appTotalTime", 0L) + ";" + AnalyticsUtil.getLocationDetail(AnalyticsManager.appContext) + ";" + AnalyticsUtil.getClientDetail();
        }
        return null;
    }
}
