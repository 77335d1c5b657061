package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private static final AtomicInteger threadCount = new AtomicInteger();

    public Thread newThread(Runnable command) {
        // The wrapper registers the thread with CoreApplication while the command runs.
        Thread thread = new Thread(new ThreadRegisteringRunnable(command));
        // Names start at "Web thread 1".
        thread.setName("Web thread " + threadCount.incrementAndGet());
        return thread;
    }
}
