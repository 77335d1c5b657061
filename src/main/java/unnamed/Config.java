/*
 * Finds the startup server address on every call, with no caching. A system property overrides the
 * manifest meta-data, and when both are missing the result is an empty string.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import ru.yandex.core.CoreApplication;

/**
 * Where the map servers are. The address is a setting, never a fixed one: the system property
 * "ymk.server.url" (tests and examples point it at the stub server, e.g. http://127.0.0.1:PORT),
 * else the application's manifest meta-data of the same name. Unset, it is empty and no request
 * goes anywhere.
 */
public final class Config {

    public static final String SERVER_URL_KEY = "ymk.server.url";

    private Config() {
    }

    /**
     * The startup server's URL without a trailing slash; the other servers come from startup.
     */
    public static String getServerUrl() {
        String url = System.getProperty(SERVER_URL_KEY);
        if (url == null) {
            url = readMetaData(SERVER_URL_KEY);
        }
        if (url == null) {
            return "";
        }
        // Only one trailing slash is removed, so a value ending in two slashes keeps one.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String readMetaData(String key) {
        Context context = CoreApplication.getApplicationContext();
        // Without an application context only the system property can supply the address.
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A missing meta-data bundle, or a key holding a non-string value, gives null.
            return info.metaData != null ? info.metaData.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
