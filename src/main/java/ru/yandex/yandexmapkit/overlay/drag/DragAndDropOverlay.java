/*
 * Lets the user move one marker on the map. A long press on a dragable item at rest makes it the
 * drag item and shifts its image by a computed offset. Scroll events then move its geo point to
 * the finger, and the release places it and restores the offset. The fields dragItem and dragging
 * carry this state between the gesture callbacks, so onLongPress must run before onScroll and onUp
 * do anything. A single tap toggles an item's balloon, or, on empty map, moves the current drag
 * item to the tapped point.
 */
package ru.yandex.yandexmapkit.overlay.drag;

import android.view.MotionEvent;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.DragClickHandler;

/**
 * Support single dragable item
 */
public class DragAndDropOverlay extends Overlay {

    private DragAndDropItem dragItem;
    private boolean dragging = false;
    /**
     * Distance in pixels added to each drag offset; the constructor multiplies it by the screen
     * density, so 40 becomes 80 at density 2.
     */
    protected double dragMargin = 40.0;
    private DragClickHandler clickHandler;
    /**
     * When true, a tap on empty map moves the drag item there.
     */
    private boolean tapMovesItem = true;

    private float density = 1f;

    public DragAndDropOverlay(MapController mapController) {
        super(mapController);
        // Matches getPriority, which returns 125 regardless; the drag item itself is raised to 126
        // in setDragItem.
        setPriority((byte) 125);

        density = mapController.getContext().getResources().getDisplayMetrics().density;
        dragMargin *= density;
    }

    @Override
    public void clearOverlayItems() {
        super.clearOverlayItems();
        // Drops the drag item together with the items, so later gestures cannot act on an item
        // that was cleared.
        this.dragItem = null;
    }

    @Override
    public boolean onLongPress(float x, float y) {
        DragAndDropItem clickedItem = null;
        // Every item in the draw list is cast to DragAndDropItem, so the overlay must hold only
        // that type; the first dragable item at rest whose bounds contain the press is chosen.
        for (OverlayItem item : getPrepareDrawList()) {
            DragAndDropItem drgItem = (DragAndDropItem) item;
            if (item.getPoint() == null) {
                continue;
            }

            if (drgItem.isDragable() && drgItem.getDragState() == 0) {
                if (Utils.containsPoint(item.getRectBounds(), (int) x, (int) y)) {
                    clickedItem = drgItem;
                    break;
                }
            }
        }

        if (clickedItem != null) {
            setDragItem(clickedItem);

            dragging = true;
            // Example: drawable height 48, dragMargin 80 (density 2), offsetCenterY 24 and offsetY
            // 0 give 48 + 80 - 24 = 104, so the Y offset becomes 104 until onUp subtracts it
            // again.
            int dragOffset = clickedItem.getDrawable().getIntrinsicHeight() + (int) dragMargin - (clickedItem
                    .getOffsetCenterY() + clickedItem.getOffsetY());
            clickedItem.setDragState(1);
            clickedItem.setDragOffset(dragOffset);
            clickedItem.setOffsetY(clickedItem.getOffsetY() + clickedItem.getDragOffset());
            getMapController().notifyRepaint();

            return true;
        }

        return false;
    }

    @Override
    public boolean onScroll(float e1x, float e1y, float e2x, float e2y) {
        // The screen point used is the sum of the two coordinate pairs the caller passes.
        float y = e1y + e2y;
        float x = e1x + e2x;

        if (dragging) {
            DragAndDropItem item = dragItem;
            // Only the item put into state 1 by onLongPress follows the finger; while dragging,
            // scrolls are consumed even when no such item exists.
            if (item != null && item.isDragable() && item.getDragState() == 1) {
                GeoPoint geoPoint = getMapController().getGeoPoint(new ScreenPoint(x, y));
                item.setGeoPoint(geoPoint);
                getMapController().notifyRepaint();
            }
            return true;
        }

        return false;
    }

    protected void onClickDragableItem(DragAndDropItem item) {
        if (clickHandler == null) {
            toggleBalloon(item);
        }
    }

    private void toggleBalloon(DragAndDropItem item) {
        if (item != null && item.getBalloonItem() != null) {
            // Hides the shared balloon only when it currently shows this item's balloon and both
            // are visible; every other case shows this item's balloon.
            if (mapController.getOverlayManager().getBalloon().getBalloonItem().equals(item.getBalloonItem()) &&
                    mapController.getOverlayManager().getBalloon().isVisible() && item.getBalloonItem().isVisible()) {
                mapController.hideBalloon();
            } else {
                mapController.showBalloon(item.getBalloonItem());
            }
        }
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {

        // A hit on an item always consumes the tap: dragable items go through onClickDragableItem,
        // others toggle their balloon directly.
        OverlayItem item = getItemAt(x, y);
        DragAndDropItem dndItem;
        if (item != null) {
            dndItem = (DragAndDropItem) item;
            if (dndItem != null && dndItem.isDragable()) {
                onClickDragableItem(dndItem);
            }
            else {
                toggleBalloon(dndItem);
            }
            return true;
        }
        // A tap on empty map moves the drag item, if there is one, to the tapped point.
        if (tapMovesItem && this.dragItem != null) {
            GeoPoint geoPoint = getMapController().getGeoPoint(new ScreenPoint(x, y));
            this.dragItem.setGeoPoint(geoPoint);
            getMapController().notifyRepaint();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Ends the drag here when an ACTION_UP arrives during a drag and the base class did not
        // consume the event.
        if (!super.onTouchEvent(event) && dragging && event.getAction() == MotionEvent.ACTION_UP) {
            onUp(event.getX(), event.getY());
            return true;
        }

        return false;
    }

    @Override
    public boolean onUp(float x, float y) {
        DragAndDropItem existingDragItem = dragItem;

        if (dragging && existingDragItem != null && existingDragItem.isDragable()
                && existingDragItem.getDragState() == 1) {
            // The release point is moved by the drag offset before conversion, compensating for
            // the shifted image, and the Y offset is then restored so the item rests as it did
            // before the drag.
            GeoPoint geoPoint = getMapController().getGeoPoint(new ScreenPoint(x, y - existingDragItem.getDragOffset()));
            existingDragItem.setGeoPoint(geoPoint);
            existingDragItem.setDragState(0);
            existingDragItem.getDrawable().getIntrinsicHeight();
            existingDragItem.getOffsetCenterY();
            existingDragItem.getOffsetY();
            existingDragItem.setOffsetY(existingDragItem.getOffsetY() - existingDragItem.getDragOffset());
            dragging = false;
            getMapController().notifyRepaint();
            return true;
        }

        // The drag item was cleared or removed during the drag: the release still ends the drag.
        dragging = false;
        return false;
    }

    @Override
    public void removeOverlayItem(OverlayItem item) {
        super.removeOverlayItem(item);
        // Identity comparison: removing the drag item also forgets it as the drag item.
        if (item == dragItem) {
            dragItem = null;
        }
    }

    @Override
    public byte getPriority() {
        return 125;
    }

    /**
     * Allow to set draggable item
     */
    public void setDragItem(DragAndDropItem item) {
        dragItem = item;
        // The item must be non-null; it is made dragable and raised to priority 126, one above the
        // overlay's 125.
        dragItem.setDragable(true);
        dragItem.setPriority((byte) 126);
    }

    /**
     * Clear draggable item
     */
    public void clearDragItem() {
        // Only the reference is dropped; the item keeps its dragable flag and its priority.
        this.dragItem = null;
    }
}
