/*
 * Callbacks for one balloon; BalloonOverlay calls onBalloonShow, onBalloonHide and
 * onBalloonViewClick, passing the map view as the view.
 */
package ru.yandex.yandexmapkit.overlay.balloon;

import android.view.View;

/**
 * Events of a balloon: a tap on it, shown, hidden, animation start and end.
 */
public interface OnBalloonListener {

    void onBalloonViewClick(BalloonItem balloonItem, View view);

    void onBalloonShow(BalloonItem balloonItem);

    void onBalloonHide(BalloonItem balloonItem);

    void onBalloonAnimationStart(BalloonItem balloonItem);

    void onBalloonAnimationEnd(BalloonItem balloonItem);
}
