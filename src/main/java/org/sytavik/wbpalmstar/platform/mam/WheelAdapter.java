/*
 * Wraps the array it is given without copying; getItem on an index outside 0 to count-1 throws
 * ArrayIndexOutOfBoundsException.
 */
package org.sytavik.wbpalmstar.platform.mam;

// The items a WheelView shows.
final class WheelAdapter {
    private final String[] items;

    WheelAdapter(String[] items) {
        this.items = items;
    }

    int getItemsCount() {
        return this.items.length;
    }

    String getItem(int index) {
        return this.items[index];
    }
}
