/*
 * Runnable that, when run, asks the controller's semaphoreButton to update its selected state
 * using the listener given at construction.
 */
package unnamed;

import ru.yandex.yandexmapkit.MapController;

public class SemaphoreClickTask implements Runnable {
    final MapController controller;
    final SemaphoreListener listener;
    
    public SemaphoreClickTask( MapController controller, SemaphoreListener listener ) {
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    public void run() {
        controller.semaphoreButton.updateSelected( listener );
    }
    
}
