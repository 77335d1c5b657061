/*
 * Core parameters for the maps library: the native library name comes from AppInfo, while the
 * device-id, auth and beta values are null.
 */
package ru.yandex.yandexmapkit;

import ru.yandex.core.CoreApplicationParams;

import unnamed.AppInfo;

public class MapsCoreApplicationParams extends CoreApplicationParams
{
  @Override
  public String getNativeLibraryName()
  {
    return AppInfo.getLibraryName();
  }

  @Override
  public String getAppDeviceIdAuthority()
  {
    return null;
  }

  @Override
  public String getAppAuthAuthority()
  {
    return null;
  }

  @Override
  public String getAppBetaName()
  {
    return null;
  }
}
