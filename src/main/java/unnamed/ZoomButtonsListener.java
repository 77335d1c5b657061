/*
 * Click handler shared by the map's on-screen buttons. It compares the clicked view with each
 * controller button in turn and then zooms in, zooms out, runs findMe on the location overlay, or
 * flips the visibility of jams. Clicks on any other view do nothing.
 */
package unnamed;

import android.view.View;

import ru.yandex.yandexmapkit.MapController;

public class ZoomButtonsListener implements View.OnClickListener {
    final MapController controller;
    
    public ZoomButtonsListener( MapController controller ) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        if ( v.equals( controller.zoomInButton ) ) {
            controller.zoomIn();
        } else if ( v.equals( controller.zoomOutButton ) ) {
            controller.zoomOut();
        } else if ( v.equals( controller.findMeButton ) ) {
            controller.mOverlayManager.getMyLocation().findMe();
        } else if ( v.equals( controller.semaphoreButton ) ) {
            controller.setJamsVisible( !controller.jams.isVisible() );
        }
    }

}
