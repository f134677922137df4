package ru.yandex.yandexmapkit.overlay.drag;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * An item of DragAndDropOverlay. A draggable one is lifted by a long press (drag state 1, its
 * offsetY raised by the drag shift), follows the finger and is dropped on release (state 0).
 */
public class DragAndDropItem extends OverlayItem {

	/**
	 * False until set: only a draggable item is lifted by a long press.
	 */
	private boolean dragable = false;
	private int dragState = 0;
	/**
	 * Kept per item as the lift added to offsetY while the item is dragged.
	 */
	private int dragShift = 0;

	public DragAndDropItem(GeoPoint geoPoint, Drawable drawable) {
		super(geoPoint, drawable);
	}

	public boolean isDragable() {
		return dragable;
	}

	public void setDragable(boolean dragable) {
		this.dragable = dragable;
	}

	/**
	 * 0 at rest, 1 while being dragged.
	 */
	public int getDragState() {
		return dragState;
	}

	public void setDragState(int dragState) {
		this.dragState = dragState;
	}

	/**
	 * Pixels the item is lifted by while dragged.
	 */
	public int getDragShift() {
		return dragShift;
	}

	public void setDragShift(int dragShift) {
		this.dragShift = dragShift;
	}
}
