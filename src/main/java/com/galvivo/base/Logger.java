/*
 * Thin wrappers on android.util.Log. String.valueOf logs a null message as the text null, and the
 * one-argument forms use the shared TAG.
 */
package com.galvivo.base;

import android.util.Log;

public class Logger {
    private static final String TAG = "Galvivo";

    public static void d(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }
    public static void w(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }
    public static void w(String msg) { w(TAG, msg); }
    public static void i(String msg) { Log.i(TAG, String.valueOf(msg)); }

    public static void apiCalledLog(String tag, String params) {
        Log.i(tag, "[API called] " + params);
    }

    public static void apiReturnLog(String tag, String result) {
        Log.i(tag, "[API return] " + result);
    }
}
