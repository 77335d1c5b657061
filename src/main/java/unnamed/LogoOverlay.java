package unnamed;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Draws the logo in the bottom-right corner of the map, whatever the map's position.
 */
public class LogoOverlay extends Overlay {

    private final OverlayItem logo;
    private final int margin;

    public LogoOverlay(MapController mapController) {
        super(mapController);
        logo = new OverlayItem(new GeoPoint(0, 0),
                mapController.getContext().getResources().getDrawable(R.drawable.ymk_logo));
        margin = (int) (4 * mapController.getContext().getResources().getDisplayMetrics().density);
        addOverlayItem(logo);
    }

    @Override
    public List prepareDraw() {
        drawList.clear();
        int w = logo.getDrawable().getIntrinsicWidth();
        int h = logo.getDrawable().getIntrinsicHeight();
        logo.setScreenPoint(new ScreenPoint(mapController.getMapView().getWidth() - margin - w + w / 2,
                mapController.getMapView().getHeight() - margin - h + h / 2));
        drawList.add(logo);
        return getPrepareDrawList();
    }
}
