package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Scale bar: a round distance (1, 2 or 5 times a power of ten metres) no longer than 100 dp at
 * the map's centre latitude.
 */
public class ScaleView extends View {
    private static final double EARTH_CIRCUMFERENCE = 40075016.686;
    private static final int MAX_LENGTH_DP = 100;

    private final MapController controller;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public ScaleView(Context context, MapController controller) {
        super(context);
        this.controller = controller;
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.BLACK);
        paint.setTextSize(12 * density);
        paint.setStrokeWidth(2 * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension((int) ((MAX_LENGTH_DP + 8) * density), (int) (28 * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float maxLength = MAX_LENGTH_DP * density;
        Point a = controller.get23Point(new ScreenPoint(0, 0));
        Point b = controller.get23Point(new ScreenPoint(maxLength, 0));
        GeoPoint center = controller.getGeoPoint(new ScreenPoint(controller.getWidth() / 2f, controller.getHeight() / 2f));
        double metersPerUnit = EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(center.getLat())) / (1L << 31);
        double maxMeters = Math.hypot(b.x - a.x, b.y - a.y) * metersPerUnit;
        if (maxMeters <= 0) {
            return;
        }
        double meters = Math.pow(10, Math.floor(Math.log10(maxMeters)));
        if (meters * 5 <= maxMeters) {
            meters *= 5;
        } else if (meters * 2 <= maxMeters) {
            meters *= 2;
        }
        float length = (float) (maxLength * meters / maxMeters);
        float left = 4 * density;
        float bottom = getHeight() - 4 * density;
        canvas.drawLine(left, bottom, left + length, bottom, paint);
        canvas.drawLine(left, bottom, left, bottom - 6 * density, paint);
        canvas.drawLine(left + length, bottom, left + length, bottom - 6 * density, paint);
        String text = meters >= 1000 ? (long) (meters / 1000) + " km" : (long) meters + " m";
        canvas.drawText(text, left + 4 * density, bottom - 8 * density, paint);
    }
}
