/*
 * Lookups by key that ignore both the resolver and the key and return the caller's default, so the
 * result depends only on what each caller passes in.
 */
package com.telvitor.utils;

import android.content.ContentResolver;

// Stand-in for Google's hidden Gservices settings provider, which is not available: every lookup returns the given default.
public class Gservices {

    public static long getLong(ContentResolver resolver, String key, long defValue) {
        return defValue;
    }

    public static String getString(ContentResolver resolver, String key, String defValue) {
        return defValue;
    }
}
