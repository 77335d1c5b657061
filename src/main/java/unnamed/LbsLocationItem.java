package unnamed;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * The cell/Wi-Fi location marker. Once loaded it shows its loaded image instead of its own.
 */
public class LbsLocationItem extends MyLocationItem {

    private Drawable loadedDrawable;
    private boolean loaded;

    public LbsLocationItem(GeoPoint geoPoint, Drawable marker) {
        super(geoPoint, marker);
        setType(LBS);
    }

    public void setLoadedDrawable(Drawable loadedDrawable) {
        this.loadedDrawable = loadedDrawable;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    @Override
    public Drawable getDrawable() {
        return loaded && loadedDrawable != null ? loadedDrawable : super.getDrawable();
    }
}
