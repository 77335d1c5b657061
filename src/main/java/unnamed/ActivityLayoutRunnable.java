package unnamed;

import ru.yandex.core.KDActivity;

public class ActivityLayoutRunnable implements Runnable {

    final KDActivity activity;

    public ActivityLayoutRunnable(KDActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // forceLayout comes first so the requested layout measures again instead of reusing cached
        // results.
        activity.window.forceLayout();
        activity.window.requestLayout();
    }
}
