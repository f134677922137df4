/*
 * Stand-in for the core runtime's CoreApplication (the runtime itself can't be had here): only the
 * members the library calls. initOnce loads the native library that the params name (from
 * java.library.path) on its first call and keeps the latest application context.
 */
package ru.yandex.core;

import android.content.Context;

public class CoreApplication {
    private static Context applicationContext;
    private static final ThreadLocal<Boolean> registered = new ThreadLocal<Boolean>();

    public static synchronized void initOnce(Context context, CoreApplicationParams params) {
        if (applicationContext == null) {
            System.loadLibrary(params.getNativeLibraryName());
        }
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /** Marks the calling thread as one that calls into the native library. */
    public static void registerCurrentThread() {
        registered.set(Boolean.TRUE);
    }

    public static void unregisterCurrentThread() {
        registered.remove();
    }

    /** Usage events go to the core's statistics, which this stand-in does not keep. */
    public static void sendEvent(int[] event) {
    }
}
