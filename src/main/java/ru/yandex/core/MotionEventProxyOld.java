/*
 * Treats every event as a single pointer with no history: pointer indices are ignored and the
 * primary coordinates are returned.
 */
package ru.yandex.core;

public class MotionEventProxyOld extends MotionEventProxy {

    @Override
    int getPointerCount() {
        return 1;
    }

    @Override
    float getX(int pointerIndex) {
        return ev.getX();
    }

    @Override
    float getY(int pointerIndex) {
        return ev.getY();
    }

    @Override
    int getHistorySize() {
        // The history size is zero, so callers that loop up to getHistorySize never reach the
        // throwing getters below.
        return 0;
    }

    @Override
    float getHistoricalX(int pointerIndex, int pos) {
        throw new IllegalStateException();
    }

    @Override
    float getHistoricalY(int pointerIndex, int pos) {
        throw new IllegalStateException();
    }

    @Override
    long getHistoricalEventTime(int pos) {
        throw new IllegalStateException();
    }
    
}
