/*
 * Each call fetches the "mutantbox_sdk" preferences through FGSDK's context, so it works only
 * after MSDKClient.onCreate has set that context. getString gives null for a missing key.
 */
package com.cyvonor.mutantbox.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvonor.mutantbox.FGSDK;

/**
 * The SDK's SharedPreferences, on the context that FGSDK holds.
 */
public class Storage {
    private static final Storage instance = new Storage();

    public static Storage getInstances() {
        return instance;
    }

    private SharedPreferences preferences() {
        return FGSDK.getInstances().getContext().getSharedPreferences("mutantbox_sdk", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences().getString(key, null);
    }

    public void putString(String key, String value) {
        // commit writes synchronously, so the value is stored before the method returns.
        preferences().edit().putString(key, value).commit();
    }

    public void putLong(String key, long value) {
        preferences().edit().putLong(key, value).commit();
    }
}
