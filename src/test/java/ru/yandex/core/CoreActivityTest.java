/*
 * Drives the example activity under Robolectric and checks, through the lines NativeStandin reads
 * from the log, what the activity and CoreApplication pass to the native side. Each test begins
 * with a fresh log and a set-up activity whose creation has already started job 1. reset()
 * afterwards clears CoreApplication's static state, because all tests of the class share one class
 * loader. Assertions look for single lines, count them, or use assertInOrder, which allows other
 * lines between the expected ones.
 */
package ru.yandex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static ru.yandex.core.NativeStandin.assertInOrder;
import static ru.yandex.core.NativeStandin.await;
import static ru.yandex.core.NativeStandin.call;
import static ru.yandex.core.NativeStandin.lines;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.yandex.core.example.CoreExampleActivity;

/** Start, lifecycle, surface, timers, build id and DPI through the core example's KDActivity, as an app runs it. */
@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest {

    private ActivityController<CoreExampleActivity> app;

    @Before
    public void start() throws Exception {
        // The log is deleted and the core started before the activity is built, so the lines a
        // test reads come only from that test.
        NativeStandin.init();
        // setup() runs create, start and resume, so the job has already started when the test body
        // begins.
        app = Robolectric.buildActivity(CoreExampleActivity.class).setup();
    }

    @After
    public void reset() throws Exception {
        NativeStandin.reset();
    }

    @Test
    public void startLoadsTheLibraryAndKeepsTheTmpRoot() throws Exception {
        assertTrue(lines().contains("init"));
        // The test expects the root returned for 3 to be the path kept in the app's shared
        // preferences, and to exist as a directory.
        String tmp = (String) call("getRootForFileSystem", 3);
        assertEquals(tmp, app.get().getSharedPreferences("ru.yandex.core.CoreApplication", Context.MODE_PRIVATE)
                .getString("ru.yandex.core.CoreApplication.otherFsRoot", null));
        assertTrue(new File(tmp).isDirectory());
        assertTrue(CoreApplication.getIsDeviceIdSupported());
    }

    @Test
    public void lifecycleAndKeysReachTheNativeSide() throws Exception {
        KDActivity a = app.get();
        a.onBackPressed();
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        a.onSearchRequested();
        a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // A search request between the menu key's down and up keeps this line out of the log; the
        // order check below finds it only after the second, uninterrupted press.
        assertFalse(lines().contains("postEvent [56,40963,1]"));
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        a.onLowMemory();
        // Pausing, stopping and destroying the activity adds the last lines of the order check,
        // ending with job 1 being stopped.
        app.pause().stop().destroy();
        assertInOrder("postEvent [46]", "doStartJob 1", "postEvent [118]", "postEvent [56,40961,1]",
                "postEvent [56,40962,1]", "postEvent [56,40963,1]", "postEvent [104]", "postEvent [117]",
                "postEvent [45]", "doStopJob 1");
    }

    @Test
    public void duplicateOrUnknownJobIdThrows() throws Exception {
        // setup() already started JOB_ID, so a second start of the same id throws; after one stop
        // the id is unknown, and a second stop throws too.
        assertThrows(IllegalStateException.class, () -> CoreApplication.startJob(CoreExampleActivity.JOB_ID, app.get()));
        CoreApplication.stopJob(CoreExampleActivity.JOB_ID);
        assertThrows(IllegalStateException.class, () -> CoreApplication.stopJob(CoreExampleActivity.JOB_ID));
    }

    @Test
    public void surfaceSendsTouchesAndAnswersQueries() throws Exception {
        KDSurfaceView view = app.get().window.getSurfaceView();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 60, 0));
        // The down event is posted before the gesture recognizers are set up with the view's
        // GESTURES value; each touch carries its coordinates and event time, so the up reports t +
        // 20.
        assertInOrder("postEvent [57,16387,40,60,1]", "initGestureRecognizers " + CoreExampleActivity.View.GESTURES,
                "touchesBegan 1 [40] [60] " + t, "touchesEnded 1 [40] [60] " + (t + 20), "postEvent [57,16387,40,60,0]");
        // The main-context query answers the surface view's width for 1 and its height for 2, and
        // -1 for 7.
        assertEquals(view.getWidth(), call("kdGFXQueryMainContextYAN", 1));
        assertEquals(view.getHeight(), call("kdGFXQueryMainContextYAN", 2));
        assertEquals(-1, call("kdGFXQueryMainContextYAN", 7));
    }

    @Test
    public void timersFireUntilCancelled() throws Exception {
        // The expected counts need 10000000 to be 10 ms, read as nanoseconds, so in 35 ms of
        // main-looper time the timer kept in periodic fires at 10, 20 and 30 ms, and the 5 ms
        // timer fires once.
        CoreApplication.KDTimer periodic = CoreApplication.kdSetTimer(10000000L, 62, 8, 0);
        CoreApplication.kdSetTimer(5000000L, 61, 7, 0);
        ShadowLooper.idleMainLooper(35, TimeUnit.MILLISECONDS);
        // Cancelling on the main thread returns 0, and the further 50 ms add no fourth firing.
        assertEquals(0, CoreApplication.kdCancelTimer(periodic));
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(1, Collections.frequency(lines(), "signalTimerFired 7"));
        assertEquals(3, Collections.frequency(lines(), "signalTimerFired 8"));
    }

    @Test
    public void timerCancelledFromAnotherThreadStillFires() throws Exception {
        CoreApplication.KDTimer timer = CoreApplication.kdSetTimer(1000000L, 61, 9, 0);
        int[] result = new int[1];
        // A cancel from a thread other than the main one returns -1 and leaves the timer pending,
        // so it still fires once the main looper runs past 1 ms.
        Thread other = new Thread(() -> result[0] = CoreApplication.kdCancelTimer(timer));
        other.start();
        other.join();
        assertEquals(-1, result[0]);
        ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
        assertTrue(lines().contains("signalTimerFired 9"));
    }

    @Test
    public void eventLoopThreadDeliversNativeEvents() throws Exception {
        // The one-element array lets the lambda hand the loop thread's handler back to the test
        // thread.
        Handler[] handler = new Handler[1];
        CountDownLatch ready = new CountDownLatch(1);
        Thread loop = new Thread(() -> {
            handler[0] = CoreApplication.createHandlerForCurrentThread();
            // The latch makes sure handler[0] is set before the test thread signals through it.
            ready.countDown();
            CoreApplication.runEventLoop();
        });
        loop.start();
        ready.await();
        CoreApplication.signalThreadWithNativeEventLoop(handler[0]);
        // The quit runs on the loop thread through its own handler, so runEventLoop returns there;
        // the join then waits at most 5 s.
        handler[0].post(CoreApplication::quitEventLoop);
        loop.join(5000);
        assertFalse(loop.isAlive());
        // deliverEvents is logged from the loop thread, so the check polls the log instead of
        // reading it once.
        await("deliverEvents");
    }

    @Test
    public void buildIdAndDpi() {
        assertEquals("trunk", CoreApplication.getAppBuildIdBranch());
        assertEquals("42", CoreApplication.getAppBuildIdVer());
        assertEquals(app.get().getResources().getDisplayMetrics().densityDpi, CoreApplication.getDPI());
    }
}
