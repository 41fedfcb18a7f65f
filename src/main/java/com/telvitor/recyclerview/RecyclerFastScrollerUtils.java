/*
 * Resolves a colour theme attribute through a TypedArray that is always recycled, even when
 * reading the colour throws.
 */
package com.telvitor.recyclerview;

import android.content.Context;
import android.content.res.TypedArray;

public final class RecyclerFastScrollerUtils {

    private RecyclerFastScrollerUtils() {
    }

    /**
     * The colour a theme attribute (such as colorAccent) resolves to in the context's theme.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Index 0 is the only attribute requested; 0 comes back when the theme does not define
            // it.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
