/*
 * Layout that creates and holds a single KDSurfaceView, and sets that view's gesture config from a
 * value the subclass supplies before the view is added.
 */
package ru.yandex.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class KDView extends RelativeLayout {

    private KDSurfaceView surfaceView;

    public KDView(Context context) {
        super(context);
        init(context);
    }

    public KDView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KDView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        surfaceView = new KDSurfaceView(context);
        // getGestureDispatcherConfig is called from the constructor, so subclass fields are not
        // yet initialized when it runs.
        surfaceView.setupGestureRecognizers(getGestureDispatcherConfig());
        addView(surfaceView);
    }

    public KDSurfaceView getSurfaceView() {
        return surfaceView;
    }

    protected abstract int getGestureDispatcherConfig();

}
