/*
 * Overlay item that carries the drag data DragAndDropOverlay reads and writes: whether dragging is
 * allowed, a drag state (0 at rest, 1 while dragged, as that overlay sets it) and the pixel offset
 * applied during a drag.
 */
package ru.yandex.yandexmapkit.overlay.drag;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class DragAndDropItem extends OverlayItem {

    private int dragState = 0;
    private boolean dragable = false;
    /**
     * Added to the item's Y offset when a drag starts and subtracted when it ends, so it only
     * matters while the state is 1.
     */
    private int dragOffset = 0;
    
    public DragAndDropItem(GeoPoint geoPoint, Drawable marker) {
        super(geoPoint, marker);
    }
    
    public int getDragState() {
        return dragState;
    }
    
    public int getDragOffset() {
        return dragOffset;
    }
    
    public boolean isDragable() {
        return dragable;
    }
    
    public void setDragState(int state) {
        dragState = state;
    }
    
    public void setDragable(boolean dragable) {
        this.dragable = dragable;
    }
    
    public void setDragOffset(int dragOffset) {
        this.dragOffset = dragOffset;
    }

}
