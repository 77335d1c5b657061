package unnamed;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

    private static volatile int threadCount = 0;

    public Thread newThread(Runnable command) {
        // The wrapper registers the thread with CoreApplication while the command runs.
        Thread thread = new Thread(new ThreadRegisteringRunnable(command));
        threadCount += 1;
        // Names start at "Web thread 1".
        thread.setName("Web thread " + threadCount);
        return thread;
    }
}
