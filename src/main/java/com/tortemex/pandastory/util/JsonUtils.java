package com.tortemex.pandastory.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson parsing that returns null instead of throwing.
 */
public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }
}
