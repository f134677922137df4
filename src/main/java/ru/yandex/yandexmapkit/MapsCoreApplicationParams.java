/*
 * Supplies the settings CoreApplication.initOnce receives from the map views: the native library
 * name "cache", and null for the device-id authority, the auth authority and the beta name.
 */
package ru.yandex.yandexmapkit;

import ru.yandex.core.CoreApplicationParams;

public class MapsCoreApplicationParams extends CoreApplicationParams {
    @Override
    public String getNativeLibraryName() {
        return "cache";
    }

    @Override
    public String getAppDeviceIdAuthority() {
        return null;
    }

    @Override
    public String getAppAuthAuthority() {
        return null;
    }

    @Override
    public String getAppBetaName() {
        return null;
    }
}
