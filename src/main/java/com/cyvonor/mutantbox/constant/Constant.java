/*
 * Mutable static values read when requests and reports are built. The ids are set here; the device
 * fields stay "" until MSDKClient.onCreate fills them, and GAME_LANG until initFGSDK.
 */
package com.cyvonor.mutantbox.constant;

/**
 * This game's ids, and the device values that MSDKClient fills in at init.
 */
public class Constant {
    // 当前游戏的服务器id、运营id和应用id
    public static String GAMESERVICEID = "1";
    public static int OPID = 1001;
    public static int APPID = 30;

    public static final String SDK_VERSION = "1.0.0";
    public static String sv = SDK_VERSION;

    public static String DEVICE_ID = "";
    public static String AD_ID = "";
    public static String ANDROID_ID = "";
    public static String GAME_VERSION = "";
    public static String NetworkType = "";
    public static String GAME_LANG = "";
}
