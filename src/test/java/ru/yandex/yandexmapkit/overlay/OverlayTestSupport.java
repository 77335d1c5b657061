/*
 * Builds a static-mode map in an activity and drives it with touches, moving the main looper's
 * clock forward so that long presses, delayed taps and posted downloads run. tap and await are
 * built on idle and touch.
 */
package ru.yandex.yandexmapkit.overlay;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import ru.yandex.yandexmapkit.MapTestSupport;
import ru.yandex.yandexmapkit.MapView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the overlay tests: a static-mode MapView in an activity as an app puts it there,
 * touching it and waiting on the main looper.
 */
public final class OverlayTestSupport {

    private OverlayTestSupport() {
    }

    public static MapView staticMap() {
        return staticMap(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * The attribute set carries android:tag "static", as a layout would give it.
     */
    public static MapView staticMap(Activity activity) {
        MapView mapView = new MapView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.tag, "static").build());
        activity.setContentView(mapView);
        // Moves the looper 100 ms, so posted setup work has run before the view is returned.
        idle(100);
        return mapView;
    }

    public static ShapeDrawable marker(int size) {
        ShapeDrawable d = new ShapeDrawable(new OvalShape());
        d.setIntrinsicWidth(size);
        d.setIntrinsicHeight(size);
        return d;
    }

    public static void idle(long ms) {
        // idleFor moves the looper's clock forward and runs every task that falls due, delayed
        // ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void touch(View view, int action, float x, float y, long downTime) {
        // The event time is now while the down time is shared, so separate calls form one gesture.
        // The event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void tap(MapView mapView, float x, float y) {
        // Draws first, so overlay items have screen bounds for the touch to hit.
        MapTestSupport.draw(mapView);
        long down = SystemClock.uptimeMillis();
        touch(mapView, MotionEvent.ACTION_DOWN, x, y, down);
        // 50 ms between down and up, well under the long-press timeout, so this counts as a tap.
        idle(50);
        touch(mapView, MotionEvent.ACTION_UP, x, y, down);
        // Runs 400 ms of looper time, so delayed tap handling and balloon animations finish before
        // the caller asserts.
        idle(400);
    }

    /** Runs the main looper until the condition holds (background downloads post to it). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms looper time and a 25 ms real sleep, about 5 s of wall time. On
        // time out it returns false rather than failing.
        for (int i = 0; i < 200; i++) {
            idle(50);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }
}
