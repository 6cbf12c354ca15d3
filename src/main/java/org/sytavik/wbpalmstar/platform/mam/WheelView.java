/*
 * Keeps a current index and a pixel offset. doScroll adds a drag or fling distance to the offset
 * and moves the index by each whole item height passed. onDraw paints the rows around the index,
 * shifted by the offset, and justify snaps a leftover offset to zero or to the neighbouring item
 * through the Scroller and WheelScrollHandler. Animation steps are Handler messages, and
 * setNextMessage clears pending ones so only one is queued. Touches are swallowed until an adapter
 * is set.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

// A picker: the items of its adapter in a column, the current one in the middle, highlighted.
// It scrolls by drag and fling (WheelGestureListener) and settles on the nearest item.
public class WheelView extends View {
    /**
     * The rows the view asks height for; onDraw paints one more above and one more below.
     */
    private static final int VISIBLE_ITEMS = 3;

    WheelAdapter adapter;
    int currentItem;
    /**
     * Pixel shift of the drawn rows from rest. doScroll keeps it under one item height, except at
     * the ends of a non-cyclic list.
     */
    int scrollingOffset;
    int lastScrollY;
    boolean scrollingPerformed;
    /**
     * When true, indices wrap at both ends.
     */
    boolean cyclic;
    Scroller scroller;
    WheelScrollHandler animationHandler;
    private GestureDetector gestureDetector;
    private Paint paint;
    private int itemHeight;

    public WheelView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // 40 dp per row; e.g. a density of 2 gives 80 px.
        this.itemHeight = (int) (40 * density);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setTextSize(18 * density);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.scroller = new Scroller(context);
        this.animationHandler = new WheelScrollHandler(this);
        this.gestureDetector = new GestureDetector(context, new WheelGestureListener(this));
        this.gestureDetector.setIsLongpressEnabled(false);
    }

    void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        this.currentItem = 0;
        this.scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    int getItemHeight() {
        return this.itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 5 rows of width and 3 rows of height, e.g. 200 by 120 px at density 1, within
        // the parent's spec.
        setMeasuredDimension(resolveSize(this.itemHeight * 5, widthMeasureSpec),
                resolveSize(this.itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.adapter == null || this.adapter.getItemsCount() == 0) {
            return;
        }
        int count = this.adapter.getItemsCount();
        int center = getHeight() / 2;
        this.paint.setColor(0xFFBBDEFB);
        canvas.drawRect(0, center - this.itemHeight / 2, getWidth(), center + this.itemHeight / 2, this.paint);
        // ascent is negative, so this puts the middle of the text on the center line.
        float baseline = center - (this.paint.ascent() + this.paint.descent()) / 2;
        // With 3 visible rows, i runs from -2 to 2; the two extra rows fill in while the offset
        // moves.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = this.currentItem + i;
            if (this.cyclic) {
                // e.g. with count 5, index -1 gives ((-1 % 5) + 5) % 5 = 4.
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            this.paint.setColor(i == 0 ? 0xFF000000 : 0xFF999999);
            canvas.drawText(this.adapter.getItem(index), getWidth() / 2, baseline + i * this.itemHeight + this.scrollingOffset, this.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.adapter == null) {
            return true;
        }
        // Stops a scrolling parent from taking over the drag.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // An up event the detector didn't use, such as the end of a drag with no fling, still
        // settles the wheel.
        if (!this.gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            justify();
        }
        return true;
    }

    // Moves the items by delta pixels, the current item changing with each whole item passed.
    void doScroll(int delta) {
        // Expects an adapter; the touch path checks for one first.
        int count = this.adapter.getItemsCount();
        this.scrollingOffset += delta;
        int passed = this.scrollingOffset / this.itemHeight;
        // e.g. height 40, current 3, offset 0, delta 90: the offset becomes 90, passed 2, pos 1,
        // and 10 is left over.
        int pos = this.currentItem - passed;
        if (this.cyclic) {
            pos = ((pos % count) + count) % count;
        } else if (pos < 0) {
            // At the start the move is cut to what exists. With current 1 and delta 90, passed
            // becomes 1, pos 0 and the offset 50, more than half an item, which justify then hands
            // to the scroller as it is.
            passed = this.currentItem;
            pos = 0;
        } else if (pos >= count) {
            passed = this.currentItem - count + 1;
            pos = count - 1;
        }
        this.currentItem = pos;
        this.scrollingOffset -= passed * this.itemHeight;
        invalidate();
    }

    void stopAnimation() {
        // Both kinds are removed, so no step of an earlier animation runs after a new one starts.
        this.animationHandler.removeMessages(0);
        this.animationHandler.removeMessages(1);
    }

    // message 0 scrolls (then justifies), 1 justifies (then finishes)
    void setNextMessage(int what) {
        stopAnimation();
        this.animationHandler.sendEmptyMessage(what);
    }

    // Settles on the nearest item.
    void justify() {
        if (this.adapter == null) {
            return;
        }
        // Zeroed, as the scroll started below begins at y 0.
        this.lastScrollY = 0;
        int offset = this.scrollingOffset;
        // A positive offset needs a previous item; a negative one needs a next item.
        boolean canMove = offset > 0 ? this.currentItem > 0 : this.currentItem < this.adapter.getItemsCount() - 1;
        // Past half an item, the target is the neighbour. With height 40 and current 2, an offset
        // of 30 becomes 30 - 40 = -10, while an offset of 15 stays 15.
        if ((this.cyclic || canMove) && Math.abs(offset) > this.itemHeight / 2) {
            offset += offset > 0 ? -this.itemHeight : this.itemHeight;
        }
        if (offset != 0) {
            // Moves over offset pixels in 300 ms, then sends message 1.
            this.scroller.startScroll(0, 0, 0, offset, 300);
            setNextMessage(1);
        } else {
            finishScrolling();
        }
    }

    void finishScrolling() {
        this.scrollingPerformed = false;
        // Drops the leftover offset; the index stays where doScroll left it.
        this.scrollingOffset = 0;
        invalidate();
    }
}
