/*
 * Holds one layer's items and chooses which of them show. prepareDraw places the visible items on
 * screen and keeps those inside the view in the draw list, which getItemAt and taps then search.
 * The gesture methods return false here, passing each gesture on, and subclasses override the ones
 * they need. A tap on an item with a balloon goes through the MapController to show or hide the
 * shared balloon.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.IdGenerator;

/**
 * A layer of OverlayItems over the map. OverlayManager keeps overlays in their natural order
 * (higher priority first), dispatches gestures in that order and draws what prepareDraw returns
 * with the overlay's IRender. The item lists are copy-on-write, since the draw thread and the UI
 * thread both read them.
 */
public class Overlay implements Comparable {

    /**
     * Default renderer: sizes the item's drawable to its bounds and draws it; an item without a
     * drawable draws nothing.
     */
    private static final IRender DRAWABLE_RENDER = new IRender() {
        public void draw(Canvas canvas, OverlayItem item) {
            Drawable d = item.getDrawable();
            if (d != null) {
                d.setBounds(item.getRectBounds());
                d.draw(canvas);
            }
        }
    };

    protected MapController mapController;
    /**
     * overlayItems holds every item, while drawList holds only those kept by the last prepareDraw.
     */
    protected List<OverlayItem> overlayItems = new CopyOnWriteArrayList<OverlayItem>();
    protected List<OverlayItem> drawList = new CopyOnWriteArrayList<OverlayItem>();

    /**
     * Each instance takes a new id from IdGenerator when it is created.
     */
    private final int id = IdGenerator.nextId();
    private byte priority = 0;
    private boolean visible = true;
    private IRender iRender = DRAWABLE_RENDER;

    public Overlay(MapController mapController) {
        this.mapController = mapController;
    }

    public int getId() {
        return id;
    }

    public MapController getMapController() {
        return mapController;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public IRender getIRender() {
        return iRender;
    }

    public void setIRender(IRender iRender) {
        this.iRender = iRender;
    }

    public void addOverlayItem(OverlayItem item) {
        overlayItems.add(item);
    }

    public void removeOverlayItem(OverlayItem item) {
        overlayItems.remove(item);
        // Removing the item from the draw list too keeps it from being drawn or hit before the
        // next prepareDraw.
        drawList.remove(item);
    }

    public void clearOverlayItems() {
        overlayItems.clear();
        drawList.clear();
    }

    /**
     * Places the visible items on the screen and keeps those that show.
     */
    public List prepareDraw() {
        // Cleared first, so a hidden overlay yields an empty list and no stale items remain.
        drawList.clear();
        if (!isVisible()) {
            return drawList;
        }
        // The visible area is the map view's own size, so items only partly inside still count.
        Rect screen = new Rect(0, 0, mapController.getMapView().getWidth(), mapController.getMapView().getHeight());
        for (OverlayItem item : overlayItems) {
            // Hidden items and items without a map point are skipped.
            if (!item.isVisible() || item.getPoint() == null) {
                continue;
            }
            // The screen point is set before the bounds are read, and it follows the current
            // centre, zoom and rotation.
            item.setScreenPoint(mapController.getScreenPoint(item.getPoint()));
            if (Utils.intersects(item.getRectBounds(), screen)) {
                drawList.add(item);
            }
        }
        // Returned through getPrepareDrawList, so a subclass that overrides that method changes
        // what is drawn.
        return getPrepareDrawList();
    }

    public List<OverlayItem> getPrepareDrawList() {
        return drawList;
    }

    /**
     * The drawn item of highest priority whose bounds hold the screen point, or null.
     */
    public OverlayItem getItemAt(float x, float y) {
        OverlayItem found = null;
        // Only items from the last prepareDraw can be hit; a strictly greater item replaces the
        // choice, so ties keep the earlier one.
        for (OverlayItem item : drawList) {
            // The coordinates are truncated to int before the test.
            if (Utils.containsPoint(item.getRectBounds(), (int) x, (int) y)
                    && (found == null || item.compareTo(found) > 0)) {
                found = item;
            }
        }
        return found;
    }

    /**
     * A tap on an item with a balloon shows its balloon, or hides it when it already shows.
     */
    public boolean onSingleTapUp(float x, float y) {
        OverlayItem item = getItemAt(x, y);
        if (item == null || item.getBalloonItem() == null) {
            return false;
        }
        BalloonItem balloon = item.getBalloonItem();
        // equals decides whether the tapped item's balloon is the one showing.
        if (mapController.getOverlayManager().getBalloon().isVisible()
                && balloon.equals(mapController.getOverlayManager().getBalloon().getBalloonItem())) {
            mapController.hideBalloon();
        }
        else {
            mapController.showBalloon(balloon);
        }
        return true;
    }

    /**
     * These defaults return false, so the manager offers the gesture to the next overlay.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean onScroll(float x1, float y1, float x2, float y2) {
        return false;
    }

    public boolean onLongPress(float x, float y) {
        return false;
    }

    public boolean onDown(float x, float y) {
        return false;
    }

    public boolean onUp(float x, float y) {
        return false;
    }

    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    public boolean onTrackballEvent(MotionEvent event) {
        return false;
    }

    /**
     * Higher priority first: it gets gestures before the others.
     */
    public int compareTo(Object another) {
        // Byte values cannot overflow the subtraction; for example, this overlay at 5 against
        // another at 2 gives -3, so this one sorts first.
        return ((Overlay) another).getPriority() - getPriority();
    }
}
