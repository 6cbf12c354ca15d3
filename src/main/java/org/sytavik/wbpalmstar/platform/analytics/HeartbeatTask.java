/*
 * Each tick checks the push connection, then lengthens the heartbeat interval one step: 2, 15, 30,
 * 60 and then 120 minutes, rescheduling after each change. The first step happens only while
 * connected; later steps do not check connected. 120 minutes is kept once reached.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {
    final PushService service;

    HeartbeatTask(PushService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        PushService.checkConnection(this.service);
        // Stretch the interval step by step up to two hours
        if (this.service.connected && this.service.heartbeatInterval == 120000L) {
            this.service.heartbeatInterval = 900000L;
            PushService.reschedule(this.service);
        } else if (this.service.heartbeatInterval == 900000L) {
            this.service.heartbeatInterval = 1800000L;
            PushService.reschedule(this.service);
        } else if (this.service.heartbeatInterval == 1800000L) {
            this.service.heartbeatInterval = 3600000L;
            PushService.reschedule(this.service);
        } else if (this.service.heartbeatInterval == 3600000L) {
            this.service.heartbeatInterval = 7200000L;
            PushService.reschedule(this.service);
        }
    }
}
