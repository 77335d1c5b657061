/*
 * Runnable that enables or disables the controller's zoom-in and zoom-out buttons to match the map
 * model's current zoom level, and does nothing while screenButtons is null.
 */
package unnamed;

import ru.yandex.yandexmapkit.MapController;

public class ZoomButtonStateUpdater implements Runnable {

    final MapController controller;
    
    public ZoomButtonStateUpdater( MapController controller ) {
        this.controller = controller;
    }
    
    @Override
    public void run() {
        if ( controller.screenButtons != null ) {
            // At zoom 17 zoom-in is turned off, and zoom-out is turned back on only inside this
            // branch, so if zoom-in was already off nothing changes. Zoom 1 mirrors this for
            // zoom-out.
            if (controller.mMapModel.getZoom()==17) {
                if (controller.zoomInButton.isEnabled()) {
                    controller.zoomInButton.setEnabled(false);
                    if (!controller.zoomOutButton.isEnabled()) {
                        controller.zoomOutButton.setEnabled(true);
                    }
                }
            }else if (controller.mMapModel.getZoom()==1) {
                if (controller.zoomOutButton.isEnabled()) {
                    controller.zoomOutButton.setEnabled(false);
                    if (!controller.zoomInButton.isEnabled()) {
                        controller.zoomInButton.setEnabled(true);
                    }
                }
            }else {
                // Between the limits, for example at zoom 10, both buttons are enabled, and
                // setEnabled is called only when a button's state actually differs.
                if (!controller.zoomOutButton.isEnabled()) {
                    controller.zoomOutButton.setEnabled(true);
                }
                if (!controller.zoomInButton.isEnabled()) {
                    controller.zoomInButton.setEnabled(true);
                }
            }
        }
    }

}
