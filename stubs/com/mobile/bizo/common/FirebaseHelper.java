package com.mobile.bizo.common;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's Firebase remote config helper (remote config can't be had here):
 * each getter answers the caller's default unless a value was put into the local store.
 */
public class FirebaseHelper {
    private static final Map<String, Object> values = new ConcurrentHashMap<>();

    public static void put(String key, Object value) {
        values.put(key, value);
    }

    public static String getFCMString(Context context, String key, String defaultValue) {
        Object value = values.get(key);
        return value != null ? value.toString() : defaultValue;
    }

    public static Long getFCMLong(Context context, String key, Long defaultValue) {
        Object value = values.get(key);
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : defaultValue;
    }

    public static double getFCMDouble(Context context, String key, double defaultValue) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    public static boolean getFCMBoolean(Context context, String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
