/*
 * Turns an OverlayItem into a text balloon. The constructor sizes the padding and the text from
 * the screen density, and it lifts the anchor so the bubble's bottom edge sits 2 * padding above
 * the point when offsetY is 0. getRectBounds widens the image's rectangle when the text plus
 * padding would not fit, and BalloonOverlay's renderer draws with getPaint and getText.
 */
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;

import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * A text balloon shown above a geo point by the BalloonOverlay. It widens to fit its text.
 */
public class BalloonItem extends OverlayItem {

    private String text = "";
    private OnBalloonListener onBalloonListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int padding;

    public BalloonItem(Context context, GeoPoint geoPoint) {
        super(geoPoint, context.getResources().getDrawable(R.drawable.ymk_balloon));
        float density = context.getResources().getDisplayMetrics().density;
        // Example at density 2: the padding is 16 pixels and the text size is 28.
        padding = (int) (8 * density);
        paint.setTextSize(14 * density);
        paint.setColor(0xff202020);
        setPriority(Byte.MAX_VALUE);
        // the balloon's bottom edge stands a little above the point
        setOffsetCenterY(getDrawable().getIntrinsicHeight() + padding * 2);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public OnBalloonListener getOnBalloonListener() {
        return onBalloonListener;
    }

    public void setOnBalloonListener(OnBalloonListener onBalloonListener) {
        this.onBalloonListener = onBalloonListener;
    }

    public Paint getPaint() {
        return paint;
    }

    @Override
    public Rect getRectBounds() {
        Rect r = super.getRectBounds();
        // Example: an image 60 wide, text 100 wide and padding 16 give extra 100 + 32 - 60 = 72,
        // so each side grows by 36 and the width becomes 132. An odd extra rounds up: 73 grows
        // each side by 37.
        int extra = (int) paint.measureText(text == null ? "" : text) + padding * 2 - r.width();
        if (extra > 0) {
            r.inset(-(extra + 1) / 2, 0);
        }
        return r;
    }
}
