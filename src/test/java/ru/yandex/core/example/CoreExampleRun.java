/*
 * Prints rather than asserts: it drives the example activity through a touch, the back key and a
 * menu press, then pause, stop and destroy, and writes the logged lines to standard output.
 */
package ru.yandex.core.example;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the core example under Robolectric with the native stand-in and prints what reached the
 * native side (the CORE_STANDIN_LOG file): start, resume, a touch, the keys, pause, stop.
 * Not a test: run it by name, mvn test -Dtest=CoreExampleRun.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreExampleRun {

    @Test
    public void run() throws Exception {
        // Same variable as NativeStandin.LOG; deleting the file first leaves only this run's
        // lines.
        Path log = Paths.get(System.getenv("CORE_STANDIN_LOG"));
        Files.deleteIfExists(log);
        // NativeStandin.init is not called here, since the activity's onCreate starts the core
        // itself, and nothing resets the core's static state afterwards.
        ActivityController<CoreExampleActivity> app = Robolectric.buildActivity(CoreExampleActivity.class).setup();
        CoreExampleActivity activity = app.get();
        long t = SystemClock.uptimeMillis();
        activity.window.getSurfaceView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        // The up comes 50 ms after the down at the same point, making one tap.
        activity.window.getSurfaceView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40, 60, 0));
        activity.onBackPressed();
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        app.pause().stop().destroy();
        System.out.println("--- what reached the native side (" + log + "):");
        for (String line : Files.readAllLines(log)) {
            System.out.println(line);
        }
    }
}
