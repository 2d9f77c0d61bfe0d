/*
 * Static device facts read from Build and the default TimeZone at call time; getCurrentTimeZone
 * gives the short standard-time name, so daylight saving is not shown.
 */
package com.cyvonor.mutantbox.utils;

import android.os.Build;

import java.util.TimeZone;

public class Utils {

    // 例如 "GMT+08:00"
    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    public static String getDeviceNodel() {
        return Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}
