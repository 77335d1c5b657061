package unnamed;

import android.os.Handler;
import android.os.Message;

import ru.yandex.yandexmapkit.MapSurfaceView;

/**
 * Runs the surface view's repaint and quit messages on its render thread; it must be created on
 * that thread after Looper.prepare.
 */
public class MapSurfaceViewHandler extends Handler {
    private final MapSurfaceView view;

    public MapSurfaceViewHandler(MapSurfaceView view) {
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MapSurfaceView.MSG_REPAINT) {
            view.doRepaint();
        } else if (msg.what == MapSurfaceView.MSG_QUIT) {
            view.doQuit();
        }
    }
}
