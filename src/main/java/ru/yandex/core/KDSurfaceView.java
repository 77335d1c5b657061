/*
 * Hosts an OpenGL surface that draws only on request and connects it to native code. Surface and
 * display metrics are cached for kdGFXQueryMainContextYAN, and redraw requests go through
 * kdGFXRequestRedraw. Touch events become per-pointer coordinate arrays that are fed to a native
 * gesture recognizer. The redraw flags are shared with other threads under this view's own
 * monitor. The recognizer handle is created lazily on the first touch from the config stored by
 * setupGestureRecognizers, so that call must come first, and it is shut down on the main thread
 * when the view is finalized.
 */
package ru.yandex.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.yandex.KD;

import unnamed.FloatArrayPair;
import unnamed.GestureShutdownTask;
import unnamed.KDSurfaceViewRenderer;

public class KDSurfaceView extends GLSurfaceView {

    /**
     * These flags are read and written while holding this view's monitor. isContext gates
     * kdGFXRequestRedraw, and isContextLost makes the next redraw request report a lost context
     * once.
     */
    public boolean isRedrawRequired = false;
    public boolean isContext = false;
    public boolean isContextLost = false;

    /**
     * The current surface size in pixels is overwritten by onSizeChanged, while the display size
     * keeps the values read at construction.
     */
    int width, height;
    int displayWidth, displayHeight;
    int barSize;

	/**
	 * Native gesture recognizer handle; zero means it is not yet created or has already been
	 * handed off for shutdown.
	 */
	private long coreGestureRecognizer = 0;
    private int gestureConfig;

    private MotionEventProxy eventProxy = MotionEventProxy.create();

    public KDSurfaceView(Context context) {
        super(context);
        init();
    }

    public KDSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The size is stored before the orientation event goes out, so a query made in response
        // sees the new values.
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
        CoreApplication.sendEvent(new int[] { KD.KD_EVENT_ORIENTATION });
    }
    
    private void init() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) CoreApplication.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		displayWidth = width;
		height = dm.heightPixels;
		displayHeight = height;
		// Status bar height scaled from 25 density-independent pixels, for example 25 at 160 dpi
		// and 50 at 320 dpi.
		barSize = (int)Math.ceil((25*dm.densityDpi/160));

        setRenderer(new KDSurfaceViewRenderer(this));
        // Frames are drawn only when requestRender is called, as kdGFXRequestRedraw does.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        if (CoreApplication.SDK_INT >= 11) {
            try {
                // Called through reflection only on SDK 11 and later; any failure is ignored,
                // leaving the default context handling on pause.
                Method m = GLSurfaceView.class.getMethod("setPreserveEGLContextOnPause", Boolean.TYPE);
                m.invoke(this, true);
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing isContext under the lock makes kdGFXRequestRedraw return early until the flag
        // is set again.
        synchronized (this) {
            isContext = false;
        }
    }

    /*
     * GFX
     */

    int kdGFXQueryMainContextYAN(int key) {
        // Unknown keys return -1, and context sharing is always reported as unsupported with 0.
        switch (key) {
            case KD.KD_GFX_SURFACE_WIDTH_YAN:
                return width;

            case KD.KD_GFX_SURFACE_HEIGHT_YAN:
                return height;

            case KD.KD_GFX_SHARING_SUPPORTED:
                return 0;

            case KD.KD_GFX_DISPLAY_WIDTH_YAN:
                return displayWidth;

            case KD.KD_GFX_DISPLAY_HEIGHT_YAN:
                return displayHeight;

			case KD.KD_GFX_BAR_SIZE:
				return barSize;
        }
        return -1;
    }

    void kdGFXRequestRedraw() {
		synchronized (this) {
			if (!isContext) return;
			isRedrawRequired = true;
			requestRender();
			// A lost context is reported to the core once, on the first redraw request after the
			// flag was set, and the flag is then cleared.
			if (isContextLost) {
				CoreApplication.sendEvent(new int[] { KD.KD_EVENT_CONTEXT_LOST_YAN });
				isContextLost = false;
			}
			try {
				// wait releases the monitor for up to 100 ms so another thread synchronizing on
				// this view can run or notify. isRedrawRequired is cleared afterwards whether the
				// wait was woken, timed out or was interrupted.
				wait(100);
			} catch (InterruptedException e) {
			}
			isRedrawRequired = false;
		}
    }

    void kdGFXInitLoaderYAN() {
    }

    void kdGFXShutdownLoaderYAN() {
    }

    void kdGFXChangeLoaderYAN(boolean visible) {
    }

    void kdGFXEnterLoaderYAN() {
    }

    void kdGFXLeaveLoaderYAN() {
    }

    /*
     * Touch and gestures
     */

	void setupGestureRecognizers(int config) {
		// The config is only stored; it takes effect when the first touch creates the recognizer,
		// so calls made after that have no effect.
		gestureConfig = config;
	}

    private FloatArrayPair prepareForCore(MotionEvent ev) {
        // The shared proxy is pointed at this event. With the single-pointer proxy the arrays
        // always hold one point.
        eventProxy.ev = ev;
        int pointerCount = eventProxy.getPointerCount();
        FloatArrayPair pointsArray = new FloatArrayPair(new float[pointerCount], new float[pointerCount]);
        for (int i = 0; i < pointerCount; ++i) {
            pointsArray.first[i] = eventProxy.getX(i);
            pointsArray.second[i] = eventProxy.getY(i);
        }
        return pointsArray;
    }

    /*
	 * Intercepts touch events.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Events the recognizer does not handle fall back to normal view dispatch.
		if (doDispatchTouchEvent(event)) return true;
		return super.dispatchTouchEvent(event);
	}

	private boolean doDispatchTouchEvent(MotionEvent event)
	{

        FloatArrayPair p = prepareForCore(event);

		// The unmasked comparison means only the first finger down and the last finger up produce
		// pointer select events. State 1 is sent before the gesture and 0 after it, at the primary
		// pointer's coordinates truncated to int.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			CoreApplication.sendEvent(new int[] { KD.KD_EVENT_INPUT_POINTER, 
				KD.KD_INPUT_POINTER_SELECT, (int)event.getX(), (int)event.getY(), 1});
        boolean dispatched = dispatchGesture(event, p);
		if(event.getAction() == MotionEvent.ACTION_UP)
			CoreApplication.sendEvent(new int[] { KD.KD_EVENT_INPUT_POINTER, 
				KD.KD_INPUT_POINTER_SELECT, (int)event.getX(), (int)event.getY(), 0});
		return dispatched;
	}

    private boolean dispatchGesture(MotionEvent event, FloatArrayPair p) {
        if (coreGestureRecognizer == 0) {
            coreGestureRecognizer = initGestureRecognizers(gestureConfig);
        }

        // Masking strips the pointer index bits, so a secondary pointer going down or up matches
        // its case whichever pointer it is.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchesBegan(coreGestureRecognizer,
                	p.first, p.second, event.getEventTime()); return true;

            case MotionEvent.ACTION_UP:
                touchesEnded(coreGestureRecognizer,
                	p.first, p.second, event.getEventTime()); return true;

            // A pointer joining or leaving is reported as a move carrying the current set of
            // points.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                touchesMoved(coreGestureRecognizer,
                	p.first, p.second, event.getEventTime()); return true;

            case MotionEvent.ACTION_MOVE:
                eventProxy.ev = event;
                touchesMoved(coreGestureRecognizer,
                    p.first, p.second, event.getEventTime()); return true;

            case MotionEvent.ACTION_CANCEL:
            	touchesCancelled(coreGestureRecognizer, p.first, p.second,
            		event.getEventTime()); return true;

            // Returning false lets dispatchTouchEvent pass the event on to the normal view
            // handling.
            default:
                return false;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (coreGestureRecognizer != 0) {
            // Shutdown is posted to the main thread with the handle, and the field is zeroed so
            // the recognizer is shut down only once.
            CoreApplication.getMainThreadHandler().post(new GestureShutdownTask(coreGestureRecognizer));
            coreGestureRecognizer = 0;
        }
        super.finalize();
    }

    private static native long initGestureRecognizers(int config);
    
    public static native void shutdownGestureRecognizers(long recognizer);

    private static native void touchesBegan(long recognizer, float xs[], float ys[], long timestamp);
    private static native void touchesEnded(long recognizer, float xs[], float ys[], long timestamp);
    private static native void touchesMoved(long recognizer, float xs[], float ys[], long timestamp);
    private static native void touchesCancelled(long recognizer, float xs[], float ys[], long timestamp);

}
