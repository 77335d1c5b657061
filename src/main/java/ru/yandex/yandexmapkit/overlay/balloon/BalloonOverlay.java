/*
 * Keeps at most one balloon and draws it with its own renderer: the image is stretched over the
 * balloon's widened rectangle, then the text is centred in it. setBalloonItem replaces the item.
 * setVisible shows or hides the overlay and then calls the balloon's listener. onSingleTapUp
 * hit-tests the balloon and sends a hit to onBalloonViewClick along with the map view.
 */
package ru.yandex.yandexmapkit.overlay.balloon;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Holds the one balloon of the map (MapController.showBalloon/hideBalloon set it and its
 * visibility) and draws it over all other overlays. The balloon item's OnBalloonListener hears
 * when it is shown, hidden or tapped.
 */
public class BalloonOverlay extends Overlay {

    private BalloonItem balloonItem;

    public BalloonOverlay(MapController mapController) {
        super(mapController);
        setPriority(Byte.MAX_VALUE);
        setIRender(new IRender() {
            public void draw(Canvas canvas, OverlayItem item) {
                BalloonItem balloon = (BalloonItem) item;
                Rect r = balloon.getRectBounds();
                Drawable d = balloon.getDrawable();
                // Bounding the image by the widened rectangle stretches it to fit long text.
                d.setBounds(r);
                d.draw(canvas);
                Paint paint = balloon.getPaint();
                Paint.FontMetrics fm = paint.getFontMetrics();
                // The x value centres the text width in the rectangle. The y value places the
                // baseline so the middle of the glyph box sits on the rectangle's centre; ascent
                // is negative, so ascent -26 and descent 7 put the baseline 9.5 pixels below the
                // centre.
                canvas.drawText(balloon.getText() == null ? "" : balloon.getText(),
                        r.left + (r.width() - paint.measureText(balloon.getText() == null ? "" : balloon.getText())) / 2,
                        r.exactCenterY() - (fm.ascent + fm.descent) / 2, paint);
            }
        });
    }

    public BalloonItem getBalloonItem() {
        return balloonItem;
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        // Clearing first keeps the overlay at a single item, so a new balloon replaces the old one
        // instead of stacking.
        clearOverlayItems();
        this.balloonItem = balloonItem;
        addOverlayItem(balloonItem);
    }

    /**
     * Shows or hides the balloon and tells its listener.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // The listener hears every call that finds an item and a listener, whether or not the
        // visibility changed.
        if (balloonItem != null && balloonItem.getOnBalloonListener() != null) {
            if (visible) {
                balloonItem.getOnBalloonListener().onBalloonShow(balloonItem);
            }
            else {
                balloonItem.getOnBalloonListener().onBalloonHide(balloonItem);
            }
        }
    }

    /**
     * A tap on the shown balloon goes to its listener.
     */
    @Override
    public boolean onSingleTapUp(float x, float y) {
        // The float tap coordinates are truncated. The balloon must be in drawList as well as
        // visible and under the tap.
        if (!isVisible() || balloonItem == null || !drawList.contains(balloonItem)
                || !Utils.containsPoint(balloonItem.getRectBounds(), (int) x, (int) y)) {
            return false;
        }
        if (balloonItem.getOnBalloonListener() != null) {
            balloonItem.getOnBalloonListener().onBalloonViewClick(balloonItem, mapController.getMapView());
        }
        // Returns true even without a listener, marking the tap handled.
        return true;
    }
}
