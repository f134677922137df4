package ru.yandex.yandexmapkit.overlay.balloon;

import android.view.View;

/**
 * Receives what happens to a balloon: shown, hidden, its show animation starting and ending, and
 * clicks on its views (the view is the one clicked, registered through setOnBalloonListener or
 * setOnBalloonViewClickListener).
 */
public interface OnBalloonListener {

    /**
     * Passes the item and the clicked view, so one listener can serve several views of a balloon.
     */
    void onBalloonViewClick(BalloonItem balloonItem, View view);

    void onBalloonShow(BalloonItem balloonItem);

    void onBalloonHide(BalloonItem balloonItem);

    void onBalloonAnimationStart(BalloonItem balloonItem);

    void onBalloonAnimationEnd(BalloonItem balloonItem);
}
