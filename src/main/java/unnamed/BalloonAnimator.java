package unnamed;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;

/**
 * Корректирует масштаб балуна во время его анимации. Для корректировки
 * используется интерполяция по кусочно- ломанной.
 */
public class BalloonAnimator implements Runnable {

	final BalloonOverlay balloonOverlay;
	final BalloonItem balloonItem;
	final OnBalloonListener listener;

	/** Время начала анимации */
	long startTime;
	/** три массива - длительности участков, начальные и конечные значения */
	float keyframes[][];

	public BalloonAnimator(BalloonOverlay overlay, BalloonItem balloonItem, OnBalloonListener listener) {

		balloonOverlay = overlay;
		this.balloonItem = balloonItem;
		this.listener = listener;

		this.startTime = System.currentTimeMillis();

		// Three segments split the duration 45, 35 and 20 percent; the scale goes from ten times
		// the render's density to 110, then to 98, then settles at 100.
		keyframes = new float[][] { { BalloonOverlay.ANIMATION_DURATION * .45f, BalloonOverlay.ANIMATION_DURATION * .35f,
				BalloonOverlay.ANIMATION_DURATION * .2f }, { 10 * BalloonOverlay.getRender(balloonOverlay).getDensity(), 110.0f, 98.0f },
				{ 110.0f, 98.0f, 100.0f } };
	}

	@Override
	public void run() {

		long elapsed = System.currentTimeMillis() - startTime;

		// Once the duration has passed, the scale snaps to 100 and the runnable stops rescheduling
		// itself.
		if ( elapsed > BalloonOverlay.ANIMATION_DURATION ) {
			balloonItem.animationScale = 100;
			if ( listener != null )
				listener.onBalloonAnimationEnd(balloonItem);
			BalloonOverlay.getController(balloonOverlay).notifyRepaint();
			return;
		}

		int segmentEnd = 0;
		int segmentStart = 0;
		// Finds the segment that holds the elapsed time and interpolates linearly inside it;
		// segment ends are truncated to int.
		for(int k = 0; k < keyframes[0].length; k++) {
			segmentEnd += (int) keyframes[0][k];
			if ( elapsed < segmentEnd ) {
				balloonItem.animationScale =
				keyframes[1][k]
						+ ((keyframes[2][k] - keyframes[1][k]) / keyframes[0][k])
						* (elapsed - segmentStart);
				break;
			}
			segmentStart = segmentEnd;
		}
		BalloonOverlay.getOverlayController(balloonOverlay).notifyRepaint();
		// Reposts itself every 10 ms until the duration has passed.
		BalloonOverlay.getControllerRef(balloonOverlay).getMapView().postDelayed(this, 10);
	}

}
