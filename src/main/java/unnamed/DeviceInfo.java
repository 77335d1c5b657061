/*
 * Gives the core's device id only when the core reports device-id support, which is checked on
 * every call.
 */
package unnamed;

import ru.yandex.core.CoreApplication;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * The core's device id; null when the app's parameters give no device-id authority, or the
     * core knows no id.
     */
    public static String getDeviceId() {
        return CoreApplication.getIsDeviceIdSupported() ? CoreApplication.getDeviceId() : null;
    }
}
