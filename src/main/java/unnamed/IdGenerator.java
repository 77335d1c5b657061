package unnamed;

/**
 * Hands out process-wide unique overlay ids.
 */
public final class IdGenerator {

    private static int lastId = 0;

    private IdGenerator() {
    }

    public static synchronized int nextId() {
        return ++lastId;
    }
}
