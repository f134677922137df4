/*
 * Lets the user drag a marker: a long press on a draggable item lifts it, finger moves reposition
 * it, and release drops it, with the lifted marker drawn above the finger. onLongPress picks the
 * item and raises its vertical offset, onScroll moves its geo point, and onUp (called directly or
 * from onTouchEvent on ACTION_UP) converts the final position and restores the offset. The
 * dragItem and dragging fields carry the state between these calls. Taps show or hide an item's
 * balloon, or move the current drag item to the tapped point.
 */
package ru.yandex.yandexmapkit.overlay.drag;

import android.view.MotionEvent;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.ClickGuard;

public class DragAndDropOverlay extends Overlay {

	private DragAndDropItem dragItem;
	protected double dragOffsetPx = 40;	// смещение маркера при перетаскивании, px
	private boolean dragging = false;

	private ClickGuard clickGuard;

	/** при клике - перемещать итем */
	private boolean tapMovesItem = true;

	private float density = 1.0f;

	/**
	 * Конструктор.
	 * @param  pMapController  контроллер
	 */
	public DragAndDropOverlay(MapController pMapController) {
		super(pMapController);
		this.setPriority((byte) 0x7d);

		density = pMapController.getContext().getResources().getDisplayMetrics().density;
		// Converts the 40 dp lift to pixels; with density 2 the marker floats 80 px above the
		// finger.
		dragOffsetPx *= density;
	}

	public void clearOverlayItems() {
		super.clearOverlayItems();
		dragItem = null;
		dragging = false;
	}

	public boolean onLongPress(float x, float y) {
		List<OverlayItem> prepareDrawList = getPrepareDrawList();
		DragAndDropItem clicked = null;
		for (OverlayItem item : prepareDrawList) {
			DragAndDropItem ditem = (DragAndDropItem) item;
			if (item.getPoint() == null)
				continue;

			if (!ditem.isDragable())
				continue;

			if (ditem.getDragState() != 0)
				continue;

			// Only the first item in draw-list order is taken that has a point, is draggable, is
			// at drag state 0 and contains the press.
			if (Utils.rectContainsPoint(item.getRectBounds(), (int) x, (int) y)) {
				clicked = ditem;
				break;
			}

		}

		if (clicked != null) {
			// тащим маркер!
			setDragItem(clicked);
			dragging = true;

			// The shift lifts the marker so it sits dragOffsetPx above the finger; e.g. height 40,
			// offset 80, offsetCenterY 20 and offsetY 0 give 100, and offsetY becomes 100 until
			// onUp subtracts it again.
			int shift = clicked.getDrawable().getIntrinsicHeight() + (int) dragOffsetPx
					- (clicked.getOffsetCenterY() + clicked.getOffsetY());
			clicked.setDragState(1);
			clicked.setDragShift(shift);
			clicked.setOffsetY(clicked.getOffsetY() + clicked.getDragShift());
			getMapController().notifyRepaint();

			return true;
		}

		return false;
	}

	@Override
	public boolean onScroll(float dx, float dy, float lastX, float lastY) {
		// The arguments are the finger's move and its previous position, so the point used is
		// (dx + lastX, dy + lastY).
		float y = dy + lastY;
		float x = dx + lastX;
		if (dragging) {
			// перемещение по экрану
			DragAndDropItem dragItem = this.dragItem;
			if (dragItem != null) {
				if (dragItem.isDragable() && dragItem.getDragState() == 1) {
					// Moves the item's geo point to the finger position on each scroll step while
					// the drag state is 1.
					dragItem.setGeoPoint(getMapController().getGeoPoint(new ScreenPoint(x, y)));
					getMapController().notifyRepaint();
				}
			}
			// While dragging, the scroll is reported as handled for the whole drag, even when no
			// item is moved.
			return true;
		}
		return false;
	}

	/**
	 * Переопределить в реализации.
	 * @param  item  итем, по которому произошёл клик
	 */
	protected void onClickDragableItem(DragAndDropItem item) {
		// balloon
		if (clickGuard == null) {
			toggleBalloon(item);
		}
	}

	private void toggleBalloon(DragAndDropItem item) {
		// balloon
		if (item != null && item.getBalloonItem() != null) {
			// Hides the balloon when the shared balloon already holds this item's balloon item and
			// both are visible; any other state shows it.
			if (mapController.getOverlayManager().getBalloon().getBalloonItem().equals(item.getBalloonItem())
					&& mapController.getOverlayManager().getBalloon().isVisible() && item.getBalloonItem().isVisible()) {
				mapController.hideBalloon();
			} else {
				mapController.showBalloon(item.getBalloonItem());
			}
		}
	}

	@Override
	public boolean onSingleTapUp(float x, float y) {
		OverlayItem itemClicked = findItemAt(x, y);
		if (itemClicked != null) {
			DragAndDropItem item = (DragAndDropItem) itemClicked;
			if (item != null && item.isDragable()) {
				onClickDragableItem(item);
			} else {
				toggleBalloon(item);
			}
			return true;
		} else if (tapMovesItem && dragItem != null) {
			GeoPoint geoPoint = getMapController().getGeoPoint(new ScreenPoint(x, y));
			dragItem.setGeoPoint(geoPoint);
			getMapController().notifyRepaint();
			return true;
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final boolean superCall = super.onTouchEvent(event);
		// Finishes a drag on finger release when the base class did not handle the event; returns
		// true only in that case.
		if (!superCall && dragging && event.getAction() == MotionEvent.ACTION_UP) {
			onUp(event.getX(), event.getY());
			return true;
		}

		return false;
	}

	@Override
	public boolean onUp(float x, float y) {

		DragAndDropItem dragItem = this.dragItem;
		if (dragging && dragItem != null) {
			if (dragItem.isDragable() && dragItem.getDragState() == 1) {
				// Subtracts the drag shift from y so the stored point matches where the lifted
				// marker is drawn, not where the finger is.
				GeoPoint point = getMapController().getGeoPoint(new ScreenPoint(x, y - dragItem.getDragShift()));

				dragItem.setGeoPoint(point);
				dragItem.setDragState(0);

				dragItem.getDrawable().getIntrinsicHeight();
				dragItem.getOffsetCenterY();
				dragItem.getOffsetY();

				// Undoes the lift from onLongPress, and the reset to state 0 lets the item be
				// picked again.
				dragItem.setOffsetY(dragItem.getOffsetY() - dragItem.getDragShift());

				dragging = false;
				getMapController().notifyRepaint();
				return true;
			}
		}
		return false;
	}

	public void removeOverlayItem(OverlayItem pItem) {
		super.removeOverlayItem(pItem);
		// Clears drag state if the removed item is the one being dragged, so later scroll or up
		// events don't touch it.
		if (pItem == dragItem) {
			dragItem = null;
			dragging = false;
		}
	}

	public void setDragItem(DragAndDropItem pItem) {
		this.dragItem = pItem;
		// Marks the item draggable and gives it priority 0x7e, one above this overlay's 0x7d.
		this.dragItem.setDragable(true);
		this.dragItem.setPriority((byte) 0x7e);
	}
	
	public void clearDragItem() {
		this.dragItem = null;
		this.dragging = false;
	}

	public byte getPriority() {
		return 0x7d;
	}

}
