/*
 * Wraps Gson with two shared instances: a default one for reading and for maps, and one that
 * writes only annotated fields. Reading turns empty input and any parse failure into a log line
 * and a null instead of an exception.
 */
package com.dormevan.crystal.server.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

public class JsonUtils {

    private static DpsLog log = DpsLog.getLogger(JsonUtils.class);

    private static final Gson gson = new Gson();
    private static final Gson exposeGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Null for null, empty or unparsable input.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // Catching Exception also covers a value of the wrong type, such as {"a":"x"} read into an
        // int field, which yields null.
        try {
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            log.e("fromJson failed:" + e);
            return null;
        }
    }

    /**
     * Writes only the fields marked with @Expose.
     */
    public static String toJsonByAnnotation(Object object) {
        return exposeGson.toJson(object);
    }

    public static String map2Json(Map<?, ?> map) {
        // Uses the default instance, so every entry is written whatever annotations its values
        // carry.
        return gson.toJson(map);
    }
}
