/*
 * Replaces Robolectric's answer to queryContentProviders with the providers declared by the
 * installed packages, so code that looks providers up finds the ones the tests register.
 */
package ru.yandex.core;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric answers PackageManager.queryContentProviders with null; Android lists the installed
 * packages' providers (of the named process, or all for null), as getDeviceId and getAuthPair
 * read them. Set for all tests in robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowProviderQuery extends ShadowApplicationPackageManager {

    @Implementation
    protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        List<ProviderInfo> result = new ArrayList<ProviderInfo>();
        // uid and flags are not used: every installed package is read with its providers.
        for (PackageInfo p : getInstalledPackages(PackageManager.GET_PROVIDERS)) {
            // A package without providers has a null array, which is read as empty.
            for (ProviderInfo pi : p.providers == null ? new ProviderInfo[0] : p.providers) {
                // A null process name keeps every provider.
                if (processName == null || processName.equals(pi.processName)) {
                    result.add(pi);
                }
            }
        }
        return result;
    }
}
