/*
 * Plain Android view that paints the map in onDraw on the UI thread, through a MapController it
 * creates for itself. Window visibility drives its lifecycle. Becoming VISIBLE tells the
 * controller the surface exists and unpauses the view. Becoming GONE pauses the view and stops the
 * controller. Size, touch and trackball events are forwarded to the controller. Each draw posts a
 * repaint message due one second later, and notifyRepaint swaps any pending repaint for an
 * immediate one while the view is not paused.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Map;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

import unnamed.MapStaticViewHandler;

/**
 * Статический вариант {@link MapSurfaceView}, отрисовывающий карту в {@link #onDraw(Canvas)}.
 * 
 * @see MapController
 * 
 */
public class MapStaticView extends View implements MapViewInterface {

    /** No-op message. */
    public static final int MSG_NONE   = -1;
    /** Repaint message. */
    public static final int MSG_REPAINT  = 0;
    /** Quit message. */
    public static final int MSG_QUIT   = 1;

    private int             mWidth     = 0;
    private int             mHeight    = 0;

    /**
     * Starts true in init; while it is set, notifyRepaint posts nothing.
     */
    volatile boolean        paused;
    volatile boolean        running;

    private Handler          handler;

    private MapView			mParentViewGroup;
	
    private MapController    mMapController;

    public MapStaticView(Context context, MapView parentGroup) {
        super(context);
        init(context, parentGroup);
    }

    public MapStaticView(Context context, AttributeSet attrs, MapView parentGroup) {
        super(context, attrs);
        init(context, parentGroup);
    }
    
	private void init(Context context, MapView parentGroup) {
        mParentViewGroup = parentGroup;

        getResources().getDisplayMetrics();

        mMapController = new MapController(this,mParentViewGroup);

        // Stays paused until the window becomes visible and startAll runs, so repaint requests
        // before that are dropped.
        paused = true;
        setFocusableInTouchMode(true);
        setFocusable(true);
        mWidth = mHeight = 0;

        // Both onDraw and notifyRepaint post only when this is non-null.
        handler = new MapStaticViewHandler(this);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Fills the canvas with white before the map is drawn over it.
        canvas.drawColor(Color.WHITE);
        
              
        // The refresh result is ignored here: onDraw always draws the whole frame.
        mMapController.getTiledSurface().refresh();  

        // Any failure while drawing is swallowed, so a failing overlay leaves a partly drawn frame
        // but the repaint below is still scheduled.
        try {
			mMapController.drawMap(canvas);
			
			// draw overlay with balloon
			Map<OverlayItem, IRender> iRenderMap;
			// Items from all overlays go into one map and are sorted by OverlayItem's own
			// ordering. Draw order is therefore set per item, not per overlay.
			OverlayItem[] items = (iRenderMap = mMapController.getOverlayManager().prepareDraw()).keySet().toArray(new OverlayItem[0]);
			Arrays.sort(items);
			for(OverlayItem item : items){
			    iRenderMap.get(item).draw(canvas,item);
			}

		} catch (Throwable e) {
		}

        if (handler != null) {
            // Removing first keeps at most one pending repaint. For example, three draws within a
            // second leave a single message, due one second after the last draw.
            handler.removeMessages(MSG_REPAINT);
            handler.sendEmptyMessageDelayed(MSG_REPAINT, 1000);
        }
    }

    @Override
	protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Only VISIBLE and GONE act; INVISIBLE leaves the controller running and the paused flag
        // unchanged.
        if (visibility == VISIBLE) {
        	mMapController.surfaceCreated();
            startAll();
        } else if (View.GONE == visibility) {

            paused = true;

            mMapController.surfaceDestroyed();
            stopAll();
        }
    }
 
    @Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        mMapController.sizeChanged(mWidth, mHeight);
    }
	
    @Override
	public boolean onTouchEvent(final MotionEvent event) {
        return mMapController.onTouchEvent(event);
    }

    @Override
	public boolean onTrackballEvent(final MotionEvent event) {
        return mMapController.onTrackballEvent(event);
    }
    
   public MapController getMapController(){
        return mMapController;
    }
    
    
    /**
     * Method for initialization of some params after surface created
     */
    private void startAll() {

        setFocusable(true);
        setFocusableInTouchMode(true);

        // paused is cleared only after the controller has started, so notifyRepaint cannot post
        // before then.
        mMapController.startAll();

        paused = false;
    }

    
    /**
     * Method for notification from another thread that surface has changed
     */
    public synchronized void notifyRepaint() {

        // notifyRepaint is synchronized, so callers on other threads do not interleave the remove
        // and send.
        if (!paused && handler != null) {
            try {
                handler.removeMessages(MSG_REPAINT);
                handler.sendEmptyMessage(MSG_REPAINT);
            } catch (final Exception e) {
            }
        }
    }
    
    /**
     * Method for some shutdown procedures after their destruction
     */
    private void stopAll() {
    	mMapController.stopAll();

    }
}
