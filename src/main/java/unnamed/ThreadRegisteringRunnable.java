package unnamed;

import ru.yandex.core.CoreApplication;

class ThreadRegisteringRunnable implements Runnable {

    final Runnable delegate;

    ThreadRegisteringRunnable(Runnable delegate) {
        this.delegate = delegate;
    }

    public void run() {
        // Registration must come before delegate.run so the delegate runs on a registered thread.
        CoreApplication.registerCurrentThread();
        delegate.run();
        CoreApplication.unregisterCurrentThread();
    }
}
