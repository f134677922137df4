/*
 * Re-measures and re-renders a balloon's view only while the overlay is animating or the balloon
 * is flagged as changed. It then clears the change flag and makes the rendered view the
 * container's only child.
 */
package unnamed;

import android.view.View;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;

/**
 * Обновляет лейаут балуна, когда произошли какие-то изменения. Проверяет что
 * балун был помечен как измененный и/или баллон анимируется.
 */
public class BalloonLayoutUpdater implements Runnable {

	final BalloonOverlay balloonOverlay;
	final BalloonItem balloonItem;

	public BalloonLayoutUpdater(BalloonOverlay balloonOverlay, BalloonItem balloonItem) {
		this.balloonOverlay = balloonOverlay;
		this.balloonItem = balloonItem;
	}

	@Override
	public void run() {

		int maxWidth = 0;
		if ((BalloonOverlay.isAnimating(balloonOverlay) || balloonItem.isChange())) {
			// The width cap is the map view's width minus the render's horizontal offset, so a
			// 720-pixel map with offsetX 40 allows at most 680 pixels.
			maxWidth = (balloonOverlay.getMapController()
					.getMapView().getWidth() - BalloonOverlay.getRender(balloonOverlay).offsetX);
			View rendered = balloonItem.measureAndRender(
					maxWidth, BalloonOverlay.getRender(balloonOverlay).offsetY);
			BalloonOverlay.adjustPosition(balloonOverlay, balloonItem);

			// The animating flag is cleared right after the animation starts, so each setting of
			// the flag starts one animation.
			if ( BalloonOverlay.isAnimating(balloonOverlay) ) {
				BalloonOverlay.startAnimation(balloonOverlay, balloonItem);
				BalloonOverlay.setAnimating(balloonOverlay, false);
			}
			balloonItem.setChange(false);
			BalloonOverlay.getContainer(balloonOverlay).removeAllViews();
			BalloonOverlay.getContainer(balloonOverlay).addView(rendered);
		}
	}
}
