/*
 * Animation loop for WheelView. Each message advances the scroller and passes the change in Y
 * since lastScrollY to doScroll. It re-sends itself with the same what until the scroller
 * finishes, then calls justify for what 0 or finishScrolling for any other value.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.os.Handler;
import android.os.Message;

final class WheelScrollHandler extends Handler {

    final WheelView view;

    WheelScrollHandler(WheelView wheelview) {
        view = wheelview;
    }

    @Override
    public final void handleMessage(Message message) {
        view.scroller.computeScrollOffset();
        int i = view.scroller.getCurrY();
        // j is lastScrollY minus the new Y; for example, 125 followed by 110 gives 15.
        int j = view.lastScrollY - i;
        view.lastScrollY = i;
        if (j != 0)
            view.doScroll(j);
        // Reaching the final Y forces the scroller to finish, so the loop ends on this tick.
        if ((Math.abs(i - view.scroller.getFinalY())) <= 0) {
            view.scroller.forceFinished(true);
        }
        if (!view.scroller.isFinished())
            view.animationHandler.sendEmptyMessage(message.what);
        else if (message.what == 0)
            view.justify();
        else
            view.finishScrolling();
    }
}
