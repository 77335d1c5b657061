/*
 * Forwards each query straight to the indexed MotionEvent methods of the event held in ev. Indices
 * must therefore stay below getPointerCount, and history positions below getHistorySize.
 */
package ru.yandex.core;

public class MotionEventProxyNew extends MotionEventProxy {

    @Override
    int getPointerCount() {
        return ev.getPointerCount();
    }

    @Override
    float getX(int pointerIndex) {
        return ev.getX(pointerIndex);
    }

    @Override
    float getY(int pointerIndex) {
        return ev.getY(pointerIndex);
    }

    @Override
    int getHistorySize() {
        return ev.getHistorySize();
    }

    @Override
    float getHistoricalX(int pointerIndex, int pos) {
        // Arguments are passed as pointer index, then history position, the order MotionEvent
        // expects.
        return ev.getHistoricalX(pointerIndex, pos);
    }

    @Override
    float getHistoricalY(int pointerIndex, int pos) {
        return ev.getHistoricalY(pointerIndex, pos);
    }

    @Override
    long getHistoricalEventTime(int pos) {
        return ev.getHistoricalEventTime(pos);
    }
}
