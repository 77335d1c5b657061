/*
 * Test-side helpers for the log that the native side writes, one line per call that reached it;
 * they read those lines, wait for them and check their order. call invokes CoreApplication's
 * private static methods by reflection, as the engine does. reset puts CoreApplication's static
 * fields and the provider databases back, so the next test of the class starts from the same
 * state. init must run before each test's work, and reset after it.
 */
package ru.yandex.core;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import ru.yandex.core.example.CoreExampleActivity;
import unnamed.AccountsDatabase;
import unnamed.DeviceIdDatabase;
import unnamed.DeviceIdDatabaseAlt;

/**
 * Test side of the native stand-in: reads the lines it logged (CORE_STANDIN_LOG), calls the
 * private static methods the native engine calls, and resets the core's static state between the
 * tests of one class (they share one class loader).
 */
final class NativeStandin {

    /**
     * The path comes from the environment; if the variable is missing, Paths.get fails while the
     * class loads.
     */
    static final Path LOG = Paths.get(System.getenv("CORE_STANDIN_LOG"));

    static void init() throws Exception {
        // Deleting the file first means lines() sees only what this test logs.
        Files.deleteIfExists(LOG);
        CoreApplication.initOnce(RuntimeEnvironment.getApplication(), new CoreExampleActivity.Params());
    }

    static List<String> lines() throws Exception {
        // Until something is logged there is no file, which reads as no lines.
        return Files.exists(LOG) ? Files.readAllLines(LOG) : new ArrayList<String>();
    }

    /** Waits up to 5 s for the line, for calls made on other threads. */
    static void await(String line) throws Exception {
        for (int i = 0; i < 500 && !lines().contains(line); i++) {
            Thread.sleep(10);
        }
        assertTrue(line + " not in " + lines(), lines().contains(line));
    }

    /** The lines appear in this order, with any others between them. */
    static void assertInOrder(String... expected) throws Exception {
        List<String> log = lines();
        int from = 0;
        for (String line : expected) {
            // Searching from just past the previous match keeps the order, and a line expected
            // twice must be logged twice.
            int i = log.subList(from, log.size()).indexOf(line);
            assertTrue(line + " not in order in " + log, i >= 0);
            // i counts from the start of the sublist, so it is added to from.
            from += i + 1;
        }
    }

    /** Calls a static method of CoreApplication by name, as the native engine does. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : CoreApplication.class.getDeclaredMethods()) {
            // The first method with this name and argument count wins; boxed arguments are unboxed
            // by invoke to match primitive parameters.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // A null receiver works for static methods; an exception inside the method comes
                // out wrapped in InvocationTargetException.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void reset() throws Exception {
        for (String name : Arrays.asList("coreApplication", "currentActivity", "currentView", "internalSignalStrengthListener")) {
            set(name, null);
        }
        set("isActive", false);
        set("isPaused", true);
        set("runningActivityCount", 0);
        Field jobs = CoreApplication.class.getDeclaredField("runningJobs");
        jobs.setAccessible(true);
        ((Map) jobs.get(null)).clear();
        // Clearing the databases' instances lets the next test get fresh ones.
        DeviceIdDatabase.instance = null;
        DeviceIdDatabaseAlt.instance = null;
        AccountsDatabase.instance = null;
    }

    private static void set(String name, Object value) throws Exception {
        Field f = CoreApplication.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
