/*
 * Gives fixed answers about the library to code that branches on them. Only getHost is not a
 * constant: it reads Config on every call, so it returns an empty string while no server URL is
 * set.
 */
package unnamed;

/**
 * What the map library tells about itself.
 */
public final class AppInfo {

    private static final String LIBRARY_NAME = "ymk";
    private static final String VERSION = "200";

    private AppInfo() {
    }

    /**
     * The native library the map library starts the core with.
     */
    public static String getLibraryName() {
        return LIBRARY_NAME;
    }

    /**
     * The startup server named by the configuration.
     */
    public static String getHost() {
        return Config.getServerUrl();
    }

    /**
     * True: this is the map library, not an app of its own.
     */
    public static boolean isYmkApp() {
        return true;
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * True: tiles are cached only for a map that has the app's API key.
     */
    public static boolean requiresApiKey() {
        return true;
    }
}
