/*
 * Static wrappers over android.util.Log that put a method name and a colon before each message, so
 * d("Cart", "load", "started") logs "load: started" under the tag Cart.
 */
package com.rennozo.android.log;

import android.util.Log;

/**
 * android.util.Log with the calling method's name before the message.
 */
public final class RennozoLog {
    /**
     * Private so the class is used only through its static methods.
     */
    private RennozoLog() {
    }

    public static void d(String tag, String method, String message) {
        Log.d(tag, method + ": " + message);
    }

    public static void i(String tag, String method, String message) {
        Log.i(tag, method + ": " + message);
    }

    public static void w(String tag, String method, String message) {
        Log.w(tag, method + ": " + message);
    }

    public static void e(String tag, String method, String message, Throwable throwable) {
        Log.e(tag, method + ": " + message, throwable);
    }
}
