package unnamed;

import ru.yandex.core.CoreApplication;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * The core's device id, or null while the core is not started or knows none.
     */
    public static String getDeviceId() {
        if (CoreApplication.getApplicationContext() == null) {
            return null;
        }
        try {
            return CoreApplication.getDeviceId();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
