/*
 * Ties one map view to its model, tile surface, rotator, overlays and downloader, all built in the
 * constructor with this controller. Touch and trackball input goes to the OverlayManager first;
 * when no overlay takes it, the input moves or zooms the MapModel and the registered map listeners
 * are told. Every change ends in notifyRepaint, and drawMap then paints the tiles under the
 * rotator's current angle. startAll and stopAll start and stop startup, location and cache work,
 * while surfaceCreated and surfaceDestroyed start and stop the rotator.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.yandex.core.CoreApplication;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import unnamed.JamsTileLayer;
import unnamed.MapRotator;
import unnamed.ScaleView;
import unnamed.SemaphoreButton;
import unnamed.SemaphoreClickTask;
import unnamed.SemaphoreListener;
import unnamed.TileCacheManager;
import unnamed.TiledSurface;
import unnamed.ZoomButtonStateUpdater;
import unnamed.ZoomButtonsListener;

/**
 * Drives one map view: starts the core, keeps the {@link MapModel}, the tiled surface, overlays,
 * downloads and startup; converts between screen, map and geo points; handles gestures and the
 * built-in screen buttons.
 */
public class MapController implements SemaphoreListener {

    /** Length of a position animation, ms. */
    private static final int ANIMATION_TIME = 300;
    /** Screen pixels a trackball step moves the map. */
    private static final float TRACKBALL_STEP = 20f;

    /**
     * Built only by initializeScreenButtons, so these stay null before it runs and the show
     * methods check for that.
     */
    public View screenButtons;
    public Button zoomInButton;
    public Button zoomOutButton;
    public Button findMeButton;
    public SemaphoreButton semaphoreButton;
    private ScaleView scaleView;

    /**
     * Holds the centre and zoom that scrolling, zooming and animations write and that get23Point
     * reads.
     */
    public MapModel mMapModel;
    public OverlayManager mOverlayManager;
    public JamsTileLayer jams;

    private final MapViewInterface mapViewInterface;
    private final MapView mapView;
    private final Downloader downloader;
    private final MapRotator mapRotator;
    private final TiledSurface tiledSurface;
    private final StartupController startupController;
    /**
     * Guarded by its own lock; fireMapEvent dispatches over a copy.
     */
    private final List<OnMapListener> mapListeners = new ArrayList<OnMapListener>();
    /**
     * Main-thread handler for animation steps and button state updates, so these can be posted
     * from any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ZoomButtonStateUpdater zoomButtonStateUpdater = new ZoomButtonStateUpdater(this);
    private final GestureDetector gestureDetector;
    /**
     * The running animation; each step stops once this points elsewhere, so replacing it or
     * setting it to null cancels the old one.
     */
    private PositionAnimation animation;

    /**
     * Size in pixels from sizeChanged; zero until the first call, which puts the conversion centre
     * at the top left corner.
     */
    private int width;
    private int height;
    /**
     * True from the first map scroll of a gesture until its up or cancel, so scroll begin and
     * scroll end fire once each.
     */
    private boolean scrolling;
    /**
     * Set when an overlay accepted a long press and cleared on the next down; while it is set,
     * moves go straight to that overlay.
     */
    private boolean longPressTaken;
    /**
     * Where the current gesture went down; used for the long-press drag offsets and when the
     * detector gives no first event.
     */
    private float downX;
    private float downY;

    public MapController(MapViewInterface view, MapView mapView) {
        this.mapViewInterface = view;
        this.mapView = mapView;
        CoreApplication.initOnce(getContext(), new MapsCoreApplicationParams());
        mMapModel = new MapModel();
        downloader = new Downloader();
        // MyLocationOverlay, built by the OverlayManager, reads the rotator and adds a map listener.
        mapRotator = new MapRotator(this);
        tiledSurface = new TiledSurface(this);
        jams = new JamsTileLayer(this);
        mOverlayManager = new OverlayManager(this);
        startupController = new StartupController(this);
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    public MapView getMapView() {
        return mapView;
    }

    public Context getContext() {
        return mapView.getContext();
    }

    public String getApiKey() {
        return mapView.getApiKey();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public MapModel getMapModel() {
        return mMapModel;
    }

    public OverlayManager getOverlayManager() {
        return mOverlayManager;
    }

    public Downloader getDownloader() {
        return downloader;
    }

    public StartupController getStartupController() {
        return startupController;
    }

    public MapRotator getMapRotator() {
        return mapRotator;
    }

    public TiledSurface getTiledSurface() {
        return tiledSurface;
    }

    /**
     * postInvalidate queues a redraw of the scale view from any thread, since the scale depends on
     * the zoom.
     */
    public void notifyRepaint() {
        mapViewInterface.notifyRepaint();
        if (scaleView != null) {
            scaleView.postInvalidate();
        }
    }

    public void addMapListener(OnMapListener listener) {
        synchronized (mapListeners) {
            mapListeners.add(listener);
        }
    }

    /**
     * The copy is taken under the lock and the listeners run outside it, so a listener can add
     * another listener without a concurrent modification; a listener added during dispatch first
     * hears the next event.
     */
    private void fireMapEvent(int msg, float x, float y) {
        List<OnMapListener> listeners;
        synchronized (mapListeners) {
            listeners = new ArrayList<OnMapListener>(mapListeners);
        }
        MapEvent event = new MapEvent(msg, x, y);
        for (OnMapListener listener : listeners) {
            listener.onMapActionEvent(event);
        }
    }

    /**
     * The zoom-23 map point under a screen point, rotation and perspective undone.
     */
    public Point get23Point(ScreenPoint screenPoint) {
        // Undoing rotation and perspective first gives the point on the flat, unrotated map,
        // measured from the top left of the view.
        PointF p = mapRotator.unprojectPoint(screenPoint.getX(), screenPoint.getY());
        Point center = mMapModel.getCenter();
        double scale = TiledSurface.getScale(mMapModel.getZoom());
        // The offset from the view centre in pixels is divided by the level's scale to get zoom-23
        // units. For example, with scale s on a 480-wide view, a point at x 340 lies 100 px right
        // of centre and maps to center.x + round(100 / s).
        return new Point(center.x + Math.round((p.x - width / 2f) / scale),
                center.y + Math.round((p.y - height / 2f) / scale));
    }

    public GeoPoint getGeoPoint(ScreenPoint screenPoint) {
        return CoordConversion.toGeoPoint(get23Point(screenPoint));
    }

    /**
     * The screen point of a zoom-23 map point on the rotated map.
     */
    public ScreenPoint getScreenPoint(Point point) {
        // The surface gives the point on the unrotated map; the turn about the pivot is applied
        // only when the rounded angle is not 0.
        PointF p = tiledSurface.toScreenPoint(point);
        if (mapRotator.getRoundedAngle() != 0) {
            ScreenPoint pivot = mapRotator.getPivotScreenPoint();
            p = mapRotator.rotatePoint(p.x, p.y, pivot.getX(), pivot.getY());
        }
        return new ScreenPoint(p.x, p.y);
    }

    public void setPositionAnimationTo(GeoPoint geoPoint) {
        setPositionAnimationTo(CoordConversion.toXY(geoPoint, null));
    }

    /**
     * Moves the centre to the map point in {@link #ANIMATION_TIME} ms, replacing a running
     * animation.
     */
    public void setPositionAnimationTo(Point point) {
        // The animation starts from the current centre. Assigning the field replaces any previous
        // animation, which stops at its next step.
        animation = new PositionAnimation(mMapModel.getCenter(), point);
        // Steps run on the main thread, the same thread where touch handling clears the field.
        handler.post(animation);
    }

    /**
     * Draws the tiles, turned by the rotator's angle about its pivot. The view draws the overlays.
     */
    public void drawMap(Canvas canvas) {
        // The angle is updated before it is read, so the canvas turn uses this frame's value.
        mapRotator.updateRoundedAngle();
        int angle = mapRotator.getRoundedAngle();
        // save and restore keep the rotation off whatever the view draws on the canvas afterwards.
        canvas.save();
        if (angle != 0) {
            ScreenPoint pivot = mapRotator.getPivotScreenPoint();
            canvas.rotate(angle, pivot.getX(), pivot.getY());
        }
        tiledSurface.draw(canvas);
        canvas.restore();
    }

    public void sizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        // A new size moves the view centre used by every conversion, so the map is redrawn.
        notifyRepaint();
    }

    public void surfaceCreated() {
        mapRotator.start();
    }

    public void surfaceDestroyed() {
        mapRotator.stop();
    }

    /**
     * Fetches the startup configuration, which lets the tile downloads begin, and starts the
     * location updates.
     */
    public void startAll() {
        // The parameters map passed here is empty.
        startupController.resume(new HashMap<String, String>());
        mOverlayManager.resume();
    }

    /**
     * Stops startup and location updates; the disk cache writes the downloaded tiles it still holds.
     */
    public void stopAll() {
        startupController.pause();
        mOverlayManager.destroyed();
        TileCacheManager.getInstance().getDiskCache().requestFlush();
    }

    /**
     * A level above 17 is ignored by setZoom, so zooming in at the limit does nothing.
     */
    public void zoomIn() {
        setZoom(mMapModel.getZoom() + 1);
    }

    public void zoomOut() {
        setZoom(mMapModel.getZoom() - 1);
    }

    private void setZoom(int zoom) {
        // Out-of-range levels return before any event, so listeners never hear of a zoom that did
        // not happen.
        if (zoom < MapModel.MIN_ZOOM || zoom > MapModel.MAX_ZOOM) {
            return;
        }
        // Zoom begin and zoom end both carry the view centre, the fixed point of a button zoom.
        fireMapEvent(MapEvent.MSG_ZOOM_BEGIN, width / 2f, height / 2f);
        mMapModel.setZoom(zoom);
        fireMapEvent(MapEvent.MSG_ZOOM_END, width / 2f, height / 2f);
        // The zoom buttons' states depend on the new level; posting the update lets setZoom be
        // called from any thread.
        handler.post(zoomButtonStateUpdater);
        notifyRepaint();
    }

    /**
     * The centre that shifts the map's content by -dx, -dy screen pixels.
     */
    private Point scrolledCenter(float dx, float dy) {
        // Converting both ends through get23Point makes the shift follow rotation and perspective.
        // For example, GestureDetector gives a distanceX of 10 when the finger moves 10 px left;
        // the centre then moves 10 screen pixels' worth to the right, so the content follows the
        // finger.
        Point a = get23Point(new ScreenPoint(0, 0));
        Point b = get23Point(new ScreenPoint(dx, dy));
        Point center = mMapModel.getCenter();
        return new Point(center.x + b.x - a.x, center.y + b.y - a.y);
    }

    private void scrollBy(float dx, float dy) {
        mMapModel.setCenter(scrolledCenter(dx, dy));
        notifyRepaint();
    }

    /**
     * Touch events go to the overlays first; the rest drive the map's gestures.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // An overlay that takes the raw event ends the handling here, and the gesture detector
        // never sees that event.
        if (mOverlayManager.onTouchEvent(event)) {
            notifyRepaint();
            return true;
        }
        // ACTION_MASK strips the pointer index, so a second finger's down or up does not match the
        // single-pointer cases below.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            // Each new gesture clears the long-press hand-over and records its down point.
            longPressTaken = false;
            downX = x;
            downY = y;
        }
        // After a long press the gesture detector sends no scrolls, so an overlay that took the
        // long press gets the moves here.
        if (longPressTaken && action == MotionEvent.ACTION_MOVE) {
            // The overlay gets the total offset from the down point, not the step since the last
            // move.
            mOverlayManager.onScroll(downX, downY, x - downX, y - downY);
            return true;
        }
        gestureDetector.onTouchEvent(event);
        // onUp is offered on both up and cancel; scroll end fires only if a map scroll began.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mOverlayManager.onUp(x, y)) {
                notifyRepaint();
            }
            if (scrolling) {
                scrolling = false;
                fireMapEvent(MapEvent.MSG_SCROLL_END, x, y);
            }
        }
        return true;
    }

    public boolean onTrackballEvent(MotionEvent event) {
        if (mOverlayManager.onTrackballEvent(event)) {
            notifyRepaint();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Trackball X and Y are relative steps, so each unit moves the map 20 pixels; for
            // example, an x of 1.5 scrolls 30 px.
            scrollBy(event.getX() * TRACKBALL_STEP, event.getY() * TRACKBALL_STEP);
            return true;
        }
        // Other trackball actions are left to the caller.
        return false;
    }

    /**
     * Builds the zoom, find-me and jams buttons and the scale view over the map.
     */
    public View initializeScreenButtons() {
        Context context = getContext();
        ZoomButtonsListener listener = new ZoomButtonsListener(this);
        RelativeLayout layout = new RelativeLayout(context);

        // Zoom in sits centred at the right edge, zoom out is anchored below it by id, find-me is
        // at the bottom left and the jams button at the top right.
        zoomInButton = addButton(layout, new Button(context), R.string.ymk_zoom_in, R.drawable.ymk_button,
                listener, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_VERTICAL, 0);
        zoomOutButton = addButton(layout, new Button(context), R.string.ymk_zoom_out, R.drawable.ymk_button,
                listener, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.BELOW, zoomInButton.getId());
        findMeButton = addButton(layout, new Button(context), R.string.ymk_find_me, R.drawable.ymk_button,
                listener, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        semaphoreButton = (SemaphoreButton) addButton(layout, new SemaphoreButton(context), R.string.ymk_jams,
                R.drawable.ymk_jams_button, listener, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP, 0);

        // The scale view sits at the bottom, to the right of the find-me button.
        scaleView = new ScaleView(context, this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.RIGHT_OF, findMeButton.getId());
        layout.addView(scaleView, params);

        // The layout fills the map view and lies on top of what the view already holds.
        mapView.addView(layout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        screenButtons = layout;
        // Both run directly rather than posted, so the new buttons show the current zoom and jams
        // state from the start; building views like this has to happen on the main thread.
        zoomButtonStateUpdater.run();
        new SemaphoreClickTask(this, this).run();
        return layout;
    }

    private Button addButton(RelativeLayout layout, Button button, int text, int background,
            View.OnClickListener listener, int horizontalRule, int verticalRule, int anchor) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Buttons are 48 dp square with a 4 dp margin; at density 2 that is 96 px with 8 px
        // margins.
        int size = (int) (48 * density);
        // A generated id lets later rules such as BELOW and RIGHT_OF anchor to this button.
        button.setId(View.generateViewId());
        button.setText(text);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundResource(background);
        button.setTextColor(0xffffffff);
        button.setOnClickListener(listener);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(horizontalRule);
        // An anchor of 0 means the vertical rule takes no subject, as with CENTER_VERTICAL or
        // ALIGN_PARENT_BOTTOM.
        if (anchor != 0) {
            params.addRule(verticalRule, anchor);
        }
        else {
            params.addRule(verticalRule);
        }
        int margin = (int) (4 * density);
        params.setMargins(margin, margin, margin, margin);
        layout.addView(button, params);
        return button;
    }

    public void showZoomButtons(boolean visible) {
        // Both zoom buttons are created together, so checking one covers the other.
        if (zoomInButton != null) {
            zoomInButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            zoomOutButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showFindMeButton(boolean visible) {
        if (findMeButton != null) {
            findMeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showJamsButton(boolean visible) {
        if (semaphoreButton != null) {
            semaphoreButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showScaleView(boolean visible) {
        if (scaleView != null) {
            scaleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showBalloon(BalloonItem balloonItem) {
        // The item is set before the balloon is made visible, so the balloon shows with the new
        // item.
        mOverlayManager.getBalloon().setBalloonItem(balloonItem);
        mOverlayManager.getBalloon().setVisible(true);
        notifyRepaint();
    }

    public void hideBalloon() {
        mOverlayManager.getBalloon().setVisible(false);
        notifyRepaint();
    }

    /**
     * Shows or hides the traffic jams layer over the map tiles; the semaphore button shows the
     * new state.
     */
    public void setJamsVisible(boolean visible) {
        jams.setVisible(visible);
        if (semaphoreButton != null) {
            // Posted to the main thread, and only once the button exists.
            handler.post(new SemaphoreClickTask(this, this));
        }
        notifyRepaint();
    }

    public boolean isJamsVisible() {
        return jams.isVisible();
    }

    /**
     * Map gestures, each offered to the overlays first.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch cancels a running position animation; its next step sees the field changed
            // and stops.
            animation = null;
            if (mOverlayManager.onDown(e.getX(), e.getY())) {
                notifyRepaint();
            }
            // Returns true whether or not an overlay took the down.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Only overlays react to a single tap; an unhandled tap leaves the map as it is and
            // sends no map event.
            if (mOverlayManager.onSingleTapUp(e.getX(), e.getY())) {
                notifyRepaint();
                return true;
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The detector may give no first event; the down point recorded in onTouchEvent is
            // used then.
            float x1 = e1 != null ? e1.getX() : downX;
            float y1 = e1 != null ? e1.getY() : downY;
            // The overlay gets the total offset from the first point, while the map below moves by
            // the step since the last call.
            if (mOverlayManager.onScroll(x1, y1, e2.getX() - x1, e2.getY() - y1)) {
                notifyRepaint();
                return true;
            }
            // Scroll begin fires once per gesture at the first point; onTouchEvent clears the flag
            // and sends scroll end.
            if (!scrolling) {
                scrolling = true;
                fireMapEvent(MapEvent.MSG_SCROLL_BEGIN, x1, y1);
            }
            scrollBy(distanceX, distanceY);
            fireMapEvent(MapEvent.MSG_SCROLL_MOVE, e2.getX(), e2.getY());
            return true;
        }

        /**
         * scrolledCenter shifts content by minus its arguments, so the negated velocities make the
         * content glide the way the finger went. For example, velocityX 2000 px/s glides the
         * content 500 px right over 300 ms.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The map glides on for a quarter of a second's travel at the release speed.
            setPositionAnimationTo(scrolledCenter(-velocityX / 4, -velocityY / 4));
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // An overlay that takes the long press also receives the following moves through
            // longPressTaken; otherwise only map listeners hear of it.
            if (mOverlayManager.onLongPress(e.getX(), e.getY())) {
                longPressTaken = true;
                notifyRepaint();
            }
            else {
                fireMapEvent(MapEvent.MSG_LONG_PRESS, e.getX(), e.getY());
            }
        }

        /**
         * Zooms in one level keeping the tapped point in place.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mOverlayManager.onDoubleTap(e.getX(), e.getY())) {
                notifyRepaint();
                return true;
            }
            // At MAX_ZOOM nothing moves, yet the double tap still counts as handled.
            if (mMapModel.getZoom() < MapModel.MAX_ZOOM) {
                // Moving the centre halfway to the tapped map point halves the tap's map offset,
                // which keeps its screen offset when each level doubles the scale. For example, a
                // tap 100 px right of centre is 100/s map units away; it becomes 50/s away, which
                // at scale 2s is again 100 px.
                Point tap = get23Point(new ScreenPoint(e.getX(), e.getY()));
                Point center = mMapModel.getCenter();
                mMapModel.setCenter(new Point((center.x + tap.x) / 2, (center.y + tap.y) / 2));
                zoomIn();
            }
            return true;
        }
    }

    /**
     * Steps the centre from one map point to another on the main thread; a newer animation or a
     * touch stops it.
     */
    private class PositionAnimation implements Runnable {
        /**
         * from is the centre when the animation was made, and start is its creation time, so the
         * delay before the first step counts toward the 300 ms.
         */
        private final Point from;
        private final Point to;
        private final long start = SystemClock.uptimeMillis();

        PositionAnimation(Point from, Point to) {
            this.from = from;
            this.to = to;
        }

        public void run() {
            // A replaced or cancelled animation lets its pending step run once and do nothing.
            if (animation != this) {
                return;
            }
            // t is the elapsed share of 300 ms, capped at 1 so a late step lands exactly on the
            // target.
            float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) ANIMATION_TIME);
            // decelerating: fast at first, slowing to the target
            double k = 1.0 - (1.0 - t) * (1.0 - t);
            // k = 1 - (1 - t)^2. At t 0.5 (150 ms), k is 0.75, so the centre is three quarters of
            // the way to the target.
            mMapModel.setCenter(new Point(from.x + Math.round((to.x - from.x) * k),
                    from.y + Math.round((to.y - from.y) * k)));
            notifyRepaint();
            if (t < 1f) {
                // A new step follows about every 20 ms until the time is up; the last step clears
                // the field.
                handler.postDelayed(this, 20);
            }
            else {
                animation = null;
            }
        }
    }
}
