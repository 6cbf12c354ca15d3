/*
 * A started service that polls for push messages on a timer while its start intent carries type 1.
 * The first such start creates the timer and schedules the heartbeat task at once, then every
 * heartbeatInterval milliseconds; any other start, or destruction, cancels the timer. The
 * heartbeat task runs on the timer's thread, and reschedule restarts it a full interval later.
 * checkConnection sets connected from the server's status and shows each message received as its
 * own notification.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.ResoureFinder;

// Polls the platform server for push messages ("type" 1 starts, 0 stops) and shows them as notifications.
public class PushService extends Service {
    /**
     * True only after the last poll got status "ok".
     */
    volatile boolean connected;
    /**
     * Two minutes; volatile, so a change is seen by the next schedule.
     */
    volatile long heartbeatInterval = 120000L;
    private Timer timer;
    private TimerTask task;
    private int notifyId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getIntExtra("type", 0) == 1) {
            synchronized (this) {
                // A second start while running keeps the existing timer and schedule.
                if (this.timer == null) {
                    this.timer = new Timer();
                    schedule(0L);
                }
            }
        } else {
            stop();
            // A start with no intent or without type 1 stops polling and the service.
            stopSelf();
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    private synchronized void stop() {
        if (this.timer != null) {
            // Cancelling the timer drops its tasks too; a later type 1 start builds a new one.
            this.timer.cancel();
            this.timer = null;
        }
    }

    // Replaces the heartbeat task by one that runs every heartbeatInterval, first after delay.
    private synchronized void schedule(long delay) {
        if (this.timer == null) {
            return;
        }
        if (this.task != null) {
            // Only one heartbeat task is scheduled at a time.
            this.task.cancel();
        }
        this.task = new HeartbeatTask(this);
        this.timer.schedule(this.task, delay, this.heartbeatInterval);
    }

    static void reschedule(PushService service) {
        // The interval is both the first delay and the period, so the next run is a full interval
        // away.
        service.schedule(service.heartbeatInterval);
    }

    // Asks the server for the messages queued for this app and device; runs on the timer's thread.
    static void checkConnection(PushService service) {
        try {
            // The in-memory AnalyticsManager.appKey when set, else the stored "appid".
            String appKey = AnalyticsManager.appKey != null ? AnalyticsManager.appKey
                    : service.getSharedPreferences(AnalyticsConstants.PREFS_NAME, Context.MODE_PRIVATE).getString("appid", null);
            String deviceId = ((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            JSONObject answer = new JSONObject(HttpUtil.get(ResoureFinder.getInstance().getString(service, "platform_server_url")
                    + "/push/" + appKey + "?deviceId=" + deviceId, service));
            service.connected = "ok".equals(answer.optString("status"));
            // A missing "info" counts as an empty list.
            JSONArray messages = new JSONArray(answer.optString("info", "[]"));
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int i = 0; i < messages.length(); i++) {
                Notification notification = new Notification.Builder(service)
                        .setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setContentTitle(ResoureFinder.getInstance().getString(service, "app_name"))
                        .setContentText(messages.getString(i))
                        .setAutoCancel(true)
                        .build();
                // Ids count up from 1, so messages do not replace each other.
                manager.notify(++service.notifyId, notification);
            }
        } catch (Exception e) {
            // no answer (null body) or no device id: not connected
            service.connected = false;
        }
    }
}
