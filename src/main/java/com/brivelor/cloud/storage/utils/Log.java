/*
 * Forwards each call to android.util.Log at the same level, and only while the static enabled flag
 * is on. Every message goes through String.valueOf, so a null msg is logged as the text null
 * instead of being handed on as null.
 */
package com.brivelor.cloud.storage.utils;

/**
 * The SDK's log: android.util.Log behind one switch, so that an app can silence it.
 */
public class Log {

    /**
     * One flag for all tags and threads, starting true, so logging stays on until
     * setLogEnabled(false) is called.
     */
    private static boolean enabled = true;

    public static void setLogEnabled(boolean enable) {
        enabled = enable;
    }

    public static void v(String tag, String msg) {
        if (enabled) android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (enabled) android.util.Log.v(tag, String.valueOf(msg), tr);
    }

    public static void d(String tag, String msg) {
        if (enabled) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (enabled) android.util.Log.d(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, String msg) {
        if (enabled) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (enabled) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (enabled) android.util.Log.w(tag, String.valueOf(msg), tr);
    }

    /**
     * Unlike the other levels, e has no Throwable overload, so an error's stack trace can't be
     * logged through this class.
     */
    public static void e(String tag, String msg) {
        if (enabled) android.util.Log.e(tag, String.valueOf(msg));
    }
}
