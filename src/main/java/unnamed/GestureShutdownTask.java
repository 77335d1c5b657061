package unnamed;

import ru.yandex.core.KDSurfaceView;

public final class GestureShutdownTask implements Runnable {
    long handle = 0;

    public GestureShutdownTask(long handle) {
        // handle goes unchanged to shutdownGestureRecognizers when the task runs.
        this.handle = handle;
    }


    public void run() {
        KDSurfaceView.shutdownGestureRecognizers(handle);
    }
}
