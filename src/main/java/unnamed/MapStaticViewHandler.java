package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ru.yandex.yandexmapkit.MapStaticView;

/**
 * Turns the static view's repaint messages into invalidate calls on the main thread.
 */
public class MapStaticViewHandler extends Handler {
    private final MapStaticView view;

    public MapStaticViewHandler(MapStaticView view) {
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MapStaticView.MSG_REPAINT) {
            view.invalidate();
        }
    }
}
