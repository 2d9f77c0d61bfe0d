/*
 * Keeps the open id under the key openid; getOpenId gives null before any successful login.
 */
package com.cyvonor.mutantbox.storage;

/**
 * The open id of the last successful login.
 */
public class UTokenStorage {
    private static final String OPEN_ID = "openid";

    public static String getOpenId() {
        return Storage.getInstances().getString(OPEN_ID);
    }

    public static void setOpenId(String openId) {
        Storage.getInstances().putString(OPEN_ID, openId);
    }
}
