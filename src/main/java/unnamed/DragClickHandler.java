package unnamed;

/**
 * Handler of taps on a dragable item. DragAndDropOverlay only checks whether one is set: while
 * one is, a tap on a dragable item does not toggle its balloon.
 */
public interface DragClickHandler {
}
