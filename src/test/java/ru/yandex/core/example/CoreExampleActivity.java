/*
 * A minimal app on the core: it starts CoreApplication with its own Params in onCreate, before
 * KDActivity's onCreate runs. It names job 1 for the activity and supplies a view that carries its
 * gesture configuration.
 */
package ru.yandex.core.example;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import ru.yandex.core.CoreApplication;
import ru.yandex.core.CoreApplicationParams;
import ru.yandex.core.KDActivity;
import ru.yandex.core.KDView;

/**
 * Core example: an app's KDActivity with its KDView and its own CoreApplicationParams. It starts
 * the core as an app does, before the activity builds its view.
 */
public class CoreExampleActivity extends KDActivity {

    /**
     * Setting up the activity starts this job, and the tests show that a second start or a second
     * stop of it throws.
     */
    public static final int JOB_ID = 1;

    /** The app's parameters: its authorities are the ones the manifest's providers carry. */
    public static class Params extends CoreApplicationParams {
        public String getAppDeviceIdAuthority() { return "ru.yandex.yandexmapkit"; }
        public String getAppAuthAuthority() { return "ru.yandex.yandexmapkit"; }
        public String getAppBetaName() { return null; }
        public String getNativeLibraryName() { return "ymk"; }
    }

    public static class View extends KDView {
        /**
         * Returned as the gesture configuration, and logged with initGestureRecognizers.
         */
        public static final int GESTURES = 3;

        public View(Context context) {
            super(context);
        }

        protected int getGestureDispatcherConfig() {
            return GESTURES;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CoreApplication.initOnce(this, new Params());
        super.onCreate(savedInstanceState);
    }

    protected int getJobID() {
        return JOB_ID;
    }

    protected KDView createKDWindow(Application application) {
        // The view is built on the application context, not on the activity.
        return new View(application);
    }
}
