/*
 * One shared Gson for all of the SDK's JSON. objetcToJson serializes any object. jsonToList takes
 * a TypeToken so the element type survives erasure. jsonToObject parses into a single class.
 */
package com.cyvonor.mutantbox.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JsonUtil {
    // Whole numbers read back as Long, so a queued event keeps 3 as 3 and not 3.0.
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    public static String objetcToJson(Object object) {
        return GSON.toJson(object);
    }

    public static List<?> jsonToList(String json, TypeToken<?> typeToken) {
        return GSON.fromJson(json, typeToken.getType());
    }

    /**
     * Gson gives null for a null json string instead of throwing.
     */
    public static <T> T jsonToObject(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
