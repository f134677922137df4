/*
 * Stand-in for the core runtime's CoreApplicationParams (the runtime itself can't be had here):
 * only the getters that MapsCoreApplicationParams overrides.
 */
package ru.yandex.core;

public abstract class CoreApplicationParams {
    public abstract String getNativeLibraryName();

    public abstract String getAppDeviceIdAuthority();

    public abstract String getAppAuthAuthority();

    public abstract String getAppBetaName();
}
