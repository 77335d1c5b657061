package unnamed;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ru.yandex.core.CoreApplication;
import ru.yandex.core.KDSurfaceView;

public class KDSurfaceViewRenderer implements GLSurfaceView.Renderer {

    final KDSurfaceView view;

    public KDSurfaceViewRenderer(KDSurfaceView view) {
        this.view = view;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new GL surface means earlier GL resources are gone; record that under the view's lock.
        synchronized (view) {
            view.isContextLost = true;
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    public void onDrawFrame(GL10 gl) {
        synchronized (view) {
            view.isContext = true;
            // Redraws only when requested, with the GL thread registered as main for the duration
            // of the redraw.
            if (view.isRedrawRequired) {
                CoreApplication.registerCurrentThreadAsMain();
                CoreApplication.redraw();
                CoreApplication.unregisterCurrentThreadAsMain();
                // Wakes a thread waiting on view for the redraw; this call must stay inside the
                // synchronized block.
                view.notify();
            }
        }
    }
}
