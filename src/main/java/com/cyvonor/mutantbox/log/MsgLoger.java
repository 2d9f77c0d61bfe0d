/*
 * Wrappers on android.util.Log that log only when the static isDebug is on; each MSDKClient
 * constructor overwrites that flag. The "" + msg concatenation turns a null message into the text
 * null.
 */
package com.cyvonor.mutantbox.log;

import android.util.Log;

/**
 * Logs only while the client was created with isDebug on.
 */
public class MsgLoger {
    public static boolean isDebug = false;

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, "" + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, "" + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, "" + msg);
        }
    }
}
