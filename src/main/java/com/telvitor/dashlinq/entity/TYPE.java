/*
 * Kinds of entry, each with a stable int code used for storage. get(String) matches "app",
 * "plugin" and "shortcut" case-sensitively, and get(int) matches codes; null, empty or unknown
 * input gives TYPE_EMPTY from both.
 */
package com.telvitor.dashlinq.entity;

import android.text.TextUtils;

public enum TYPE {
    TYPE_EMPTY(0),
    TYPE_PLUGIN(2),
    TYPE_APP(3),
    TYPE_SHORTCUT(4);

    public static TYPE get(String type) {
        if (TextUtils.isEmpty(type)) return TYPE_EMPTY;

        switch (type) {
            case "shortcut":
                return TYPE_SHORTCUT;
            case "app":
                return TYPE_APP;
            case "plugin":
                return TYPE_PLUGIN;
        }

        return TYPE_EMPTY;
    }

    public static TYPE get(int value) {
        for (TYPE value1 : TYPE.values()) {
            if (value1.value() == value) return value1;
        }

        return TYPE_EMPTY;
    }

    private final int value;

    private TYPE(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
