package unnamed;

import android.graphics.Bitmap;

public class BitmapConfigSwitchMap {

    /**
     * Indexed by Bitmap.Config ordinal: RGB_565 maps to 1, ARGB_8888 to 2, and every other config
     * stays 0.
     */
    public static final int[] configCodes = new int[Bitmap.Config.values().length];

    static {
        // NoSuchFieldError is ignored, so a platform without a constant leaves its slot at 0.
        try {
            configCodes[Bitmap.Config.RGB_565.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            configCodes[Bitmap.Config.ARGB_8888.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }

}
