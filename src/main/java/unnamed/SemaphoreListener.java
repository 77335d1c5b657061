package unnamed;

/**
 * Tells the semaphore (traffic jams) button whether the jams layer is shown.
 */
public interface SemaphoreListener {
    boolean isJamsVisible();
}
