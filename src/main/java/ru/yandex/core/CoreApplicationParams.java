package ru.yandex.core;

/**
 * Serves as an arguments wrapper set
 * when defining an CoreApplication instance
 */
public abstract class CoreApplicationParams 
{

    /**
     * Subclasses supply the authorities, the beta name and the native library name. This base
     * class holds no state.
     */
    public CoreApplicationParams()
    {
    }

    /**
     * 
     * @return device id authority
     */
    public abstract String getAppDeviceIdAuthority();
    /**
     * 
     * @return auth authority
     */
    public abstract String getAppAuthAuthority();    
    /**
     * 
     * @return beta name
     */
    public abstract String getAppBetaName();
    
    /**
     * 
     * @return native library's name
     */
    public abstract String getNativeLibraryName();

}
