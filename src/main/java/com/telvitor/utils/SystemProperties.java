/*
 * Reads Android system properties by reflection, because the platform class that holds them is not
 * part of the public SDK.
 */
package com.telvitor.utils;

import java.lang.reflect.Method;

/**
 * Reads a system property through the hidden android.os.SystemProperties; def when it is unset or
 * cannot be read.
 */
public class SystemProperties {

    public static String get(String key, String def) {
        try {
            // The method is looked up on every call. Any failure, including an unexpected result
            // type at the cast, falls back to def.
            final Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
