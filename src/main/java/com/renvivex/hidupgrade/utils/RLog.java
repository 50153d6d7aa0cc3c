/*
 * Wraps android.util.Log with one gate per level. All four gates are false, so every call here,
 * such as the RLog.v lines in UsbUtils, logs nothing, while direct Log calls still print.
 */
package com.renvivex.hidupgrade.utils;

import android.util.Log;

/**
 * Change android.util.log to obstruct logcat while release
 */
public final class RLog {
    /**
     * Set a flag to true to re-enable that level; being constants, false lets the compiler drop
     * the guarded call.
     */
    private static final boolean V = false;
    private static final boolean D = false;
    private static final boolean W = false;
    private static final boolean E = false;

    private RLog() {
    }

    public static void v(String pTag, String pMessage) {
        if (V) {
            Log.v(pTag, pMessage);
        }
    }

    public static void d(String pTag, String pMessage) {
        if (D) {
            Log.d(pTag, pMessage);
        }
    }

    public static void w(String pTag, String pMessage) {
        if (W) {
            Log.w(pTag, pMessage);
        }
    }

    public static void e(String pTag, String pMessage) {
        if (E) {
            Log.e(pTag, pMessage);
        }
    }
}
