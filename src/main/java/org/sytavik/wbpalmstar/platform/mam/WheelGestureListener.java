/*
 * Gesture callbacks for WheelView. A drag scrolls the wheel by the finger's distance, and a fling
 * starts the scroller from the wheel's current pixel position and hands animation to
 * WheelScrollHandler. A down event while the wheel is moving stops it.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class WheelGestureListener extends
        GestureDetector.SimpleOnGestureListener {

    final WheelView view;

    WheelGestureListener(WheelView Wheelview) {
        view = Wheelview;
    }

    @Override
    public final boolean onDown(MotionEvent motionevent) {
        // The down event is consumed only while scrolling is in progress, and then the scroller
        // and the animation are stopped.
        if (view.scrollingPerformed) {
            view.scroller.forceFinished(true);
            view.stopAnimation();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean onFling(MotionEvent motionevent, MotionEvent motionevent1,
                                 float velocityX, float velocityY) {
        int maxj;
        int j;
        // This is the absolute pixel position. For example, currentItem 3 with item height 40 and
        // offset 5 gives 125; WheelScrollHandler measures later scroller values against it.
        view.lastScrollY = (view.currentItem * view.getItemHeight()) + view.scrollingOffset;
        // Cyclic wheels get bounds of plus and minus Integer.MAX_VALUE. Otherwise the range runs
        // from 0 to item count times height, so 10 items of 40 give 0 to 400.
        if (view.cyclic)
            maxj = Integer.MAX_VALUE;
        else
            maxj = view.adapter.getItemsCount() * view.getItemHeight();
        if (view.cyclic) {
            j = -maxj;
        } else {
            j = 0;
        }
        // The Y velocity is negated and halved, and the X velocity and X bounds are pinned at 0.
        view.scroller.fling(0, view.lastScrollY, 0, (int) -velocityY / 2, 0, 0, j, maxj);
        // Message 0 starts the handler loop, and when the scroller finishes, what 0 makes the
        // handler call justify.
        view.setNextMessage(0);
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent motionevent, MotionEvent motionevent1,
                                  float distanceX, float distanceY) {
        // The scroll is flagged so that the next onDown can stop it, and the finger's distanceY is
        // negated before doScroll.
        view.scrollingPerformed = true;
        view.doScroll((int) (-distanceY));
        return true;
    }
}
