package unnamed;

/**
 * Holds back the balloon of a draggable item: while DragAndDropOverlay has one, a click on a
 * draggable item does not show or hide the item's balloon.
 */
public class ClickGuard {
}
