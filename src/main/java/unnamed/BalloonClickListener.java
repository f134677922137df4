/*
 * Forwards a click on a balloon's child view to the listener stored for that view in the balloon's
 * listenerMap, passing the balloon and the view.
 */
package unnamed;

import android.view.View;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;

public class BalloonClickListener implements View.OnClickListener {

	final BalloonItem balloonItem;

	public BalloonClickListener(BalloonItem balloonItem) {
		this.balloonItem = balloonItem;
	}

	@Override
	public void onClick(View v) {

		OnBalloonListener balloonListener = null;
		// Views with no stored listener are ignored.
		if ( (balloonListener = balloonItem.listenerMap.get(v)) != null ) {
			balloonListener.onBalloonViewClick(balloonItem, v);
		}
	}
}
