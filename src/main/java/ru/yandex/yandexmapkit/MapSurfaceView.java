package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.Point;

import unnamed.MapSurfaceViewHandler;

/**
 * Основной класс графического отображения. {@link MapSurfaceView} содержит
 * Surface, на котором отрисовываются карта и объекты геоданных. Для
 * отрисовки карты и всех вспомогательных функций
 * {@link MapSurfaceView} использует функции класса {@link MapController}
 * 
 * @see MapController
 * 
 */
public final class MapSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable, MapViewInterface {

    /** No-op message. */
    public static final int MSG_NONE   = -1;
    /** Repaint message. */
    public static final int MSG_REPAINT  = 0;
    /** Quit message. */
    public static final int MSG_QUIT   = 1;

    /**
     * Thread that runs the Looper and creates the handler. A new one is started by the first
     * surfaceCreated while running is false.
     */
    private Thread          mainThread;

    private int             mWidth     = 0;
    private int             mHeight    = 0;

    private volatile Handler handler;
    private SurfaceHolder   surfaceHolder;

    volatile boolean        paused;
    volatile boolean        running;
    /**
     * True until surfaceCreated runs; while it is set, doRepaint draws nothing.
     */
    volatile boolean surfaceDestroyed;

    /**
     * Message codes held until the handler exists. They are cleared after every replay attempt.
     */
    private ArrayList<Integer> delayedMessages;

    boolean                 firstRun;
    boolean                 findTownWarningWasShown;
	private MapView			mParentViewGroup;
    
    public Point bufPoint = new Point();
    public PointF bufPointF =new PointF();

    private MapController    mMapController;
    
    public MapSurfaceView(Context context, MapView parentGroup) {
        super(context);
        init(context,parentGroup);
    }

    public MapSurfaceView(Context context, AttributeSet attrs, MapView parentGroup) {
        super(context, attrs);
        init(context,parentGroup);
    }
    
	private void init(Context context,MapView parentGroup) {
        mParentViewGroup = parentGroup;
        getResources().getDisplayMetrics();

        mMapController = new MapController( this,mParentViewGroup);

        firstRun = false;

        delayedMessages = new ArrayList<Integer>();

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        paused = true;
        
        findTownWarningWasShown = false;
        
        surfaceDestroyed = true;
        mapMoved = false;
        setFocusableInTouchMode(true);
        setFocusable(true);
        mWidth = mHeight = 0;
    }
    
    public MapController getMapController(){
        return mMapController;
    }
    
    /**
     * Основной цикл отображения.
     */
    public void run() {
        // Looper.prepare must come before the handler is created. loop() blocks this thread until
        // doQuit quits its looper.
        Looper.prepare();
        handler = new MapSurfaceViewHandler(this);
        processDelayedMessages();
        Looper.loop();
    }

    /**
     * If the handler is still null after one 250 ms wait, the held codes are discarded rather than
     * kept.
     */
    private synchronized void processDelayedMessages() {

        if (!delayedMessages.isEmpty()) {
            if (handler == null) {
                try {
                    Thread.sleep(250);
                } catch (final Exception e) {
                }
            }
            if (handler != null) {
                for (final Integer msg : delayedMessages) {
                    handler.sendEmptyMessage(msg);
                }
            }
            delayedMessages.clear();
        }
    }

    /**
     * Method called when surface created
     * 
     * @param holder
     *            {@link SurfaceHolder} object
     */
    
    public void surfaceCreated(final SurfaceHolder holder) {
        // Only one render thread at a time: running stays true until doQuit runs. doQuit takes the
        // same lock, so a quit still queued either ends the old thread before this check or finds
        // the surface back and keeps the thread.
        synchronized (this) {
            if (!running) {
                running = true;
                mainThread = new Thread(this, "ymm-main");
                mainThread.start();
                // Busy-waits until run() has assigned the handler, so the replay and startAll below
                // can post messages.
                while (handler == null)
                    Thread.yield();
            }
            // Cleared before startAll, so the repaint it requests actually draws.
            surfaceDestroyed = false;
        }
        processDelayedMessages();
        mMapController.surfaceCreated();        
        startAll();
    }
    
    /**
     * Method called when surface changed, e.g. when its size changes
     * 
     * @param holder
     *            {@link SurfaceHolder} object
     */
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int w, final int h) {
        // Size is stored before the controller call, and any failure in that call is swallowed.
        try {
            mWidth = w;
            mHeight = h;
            mMapController.sizeChanged(mWidth, mHeight);

        } catch (final Exception e) {
        }
    }

    /**
     * Method called when surface destroyed
     * 
     * @param holder
     *            {@link SurfaceHolder} object
     */
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Set first, so a repaint already queued on the render thread skips drawing.
        surfaceDestroyed = true;
        paused = true;
        mMapController.surfaceDestroyed();
        stopAll();
    }

    /**
     * Method for initialization of some params after surface created
     */
    private void startAll() {

        setFocusable(true);
        setFocusableInTouchMode(true);

        mMapController.startAll();
        paused = false;
        notifyRepaint();
    }

    /**
     * Method for some shutdown procedures after their destruction
     */
    private void stopAll() {

         mMapController.stopAll();

        if (handler != null) {
            try {
                // Pending repaints are not removed, so one may still run before the quit. It draws
                // nothing, because surfaceDestroyed is already set.
                handler.sendEmptyMessage(MSG_QUIT);
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Method for notification from another thread that surface has changed
     */
    public synchronized void notifyRepaint() {
        // Set even while paused, so the first doRepaint after resuming draws a frame.
        setInvalidate(true);

        // running is false once doQuit has run and the looper is gone.
        if (!paused && handler != null && running) {
            try {
                handler.removeMessages(MSG_REPAINT);
                handler.sendEmptyMessage(MSG_REPAINT);

            } catch (final Exception e) {
            }
        }
    }
    
    /**
     * Method for processing of touch events from user
     * 
     * @param event
     *            {@link MotionEvent} object
     * @return {@code true} if event has been processed, {@code false} otherwise
     */
    public boolean onTouchEvent(final MotionEvent event) {
        
        return mMapController.onTouchEvent(event);
    }

    /**
     * Method for processing of track ball events
     * 
     * @param event
     *            {@link MotionEvent} object
     * @return {@code true} if event has been processed, {@code false} otherwise
     */
    public boolean onTrackballEvent(final MotionEvent event) {
        return mMapController.onTrackballEvent(event);
    }

    int               notifiedNewsId;
    public boolean mapMoved;
    boolean invalidate = false;

    public void setInvalidate(boolean invalidate) {
        this.invalidate = invalidate;
    }

    private boolean isInvalidate() {
        return invalidate;
    }
    
    /**
     * Method for repaint main canvas by handling tiled surface and drawing overlay
     * elements
     */
    public void doRepaint() {
        // A frame is drawn only when something invalidated it or refresh() returns true.
        if ( mMapController.getTiledSurface().refresh()){
            setInvalidate(true);
        }

        // A pending frame is discarded, not deferred; startAll invalidates again when the surface
        // returns.
        if (surfaceDestroyed)
            setInvalidate(false);
        Canvas canvas = null;
        if (isInvalidate()) {
            setInvalidate(false);
            try {
                // lockCanvas may return null. Every failure below is swallowed, and the finally
                // posts only a canvas that was actually locked.
                canvas = surfaceHolder.lockCanvas(null);

                mMapController.drawMap(canvas);
                
                // draw overlay with balloon
                Map<OverlayItem, IRender> iRenderMap;
                OverlayItem[] items = (iRenderMap = mMapController.getOverlayManager().prepareDraw()).keySet().toArray(new OverlayItem[0]);
                // Same ordering rule as in MapStaticView: items sort across all overlays.
                Arrays.sort(items);
                for(OverlayItem item : items){
                    iRenderMap.get(item).draw(canvas,item);
                }
            } catch (final Throwable e) {
            }

            finally {
                if (canvas != null) 
                    surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }

        // Polls every 700 ms even without requests, so content reported by refresh() still gets
        // drawn. Removal keeps a single pending repaint.
        if (handler != null) {
            handler.removeMessages(MSG_REPAINT);
            handler.sendEmptyMessageDelayed(MSG_REPAINT, 700);
        }
    }

    /**
     * Method for handling MSG_QUIT message
     */
    public synchronized void doQuit() {
        // A quit queued before the surface came back leaves the render thread running.
        if (!surfaceDestroyed) {
            return;
        }
        // Must run on the render thread, since myLooper() is that thread's looper. Clearing
        // handler stops notifyRepaint and stopAll from posting.
        running = false;
        handler = null;
        Looper.myLooper().quit();
    }
}
