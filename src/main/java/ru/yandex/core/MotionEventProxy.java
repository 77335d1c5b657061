/*
 * Wraps a MotionEvent so that callers read pointers and history the same way on every SDK level.
 * create picks the multi-pointer implementation from SDK 5 and the single-pointer one below that.
 */
package ru.yandex.core;

import android.view.MotionEvent;

public abstract class MotionEventProxy {

    /**
     * The caller sets this before each read, and nothing here checks it for null.
     */
    MotionEvent ev;

    static MotionEventProxy create() {
        return (CoreApplication.SDK_INT >= 5) ?
            new MotionEventProxyNew() : new MotionEventProxyOld();
    }

    abstract int getPointerCount();

    abstract float getX(int pointerIndex);

    abstract float getY(int pointerIndex);

    abstract int getHistorySize();

    abstract float getHistoricalX(int pointerIndex, int pos);

    abstract float getHistoricalY(int pointerIndex, int pos);

    abstract long getHistoricalEventTime(int pos);

}
