/*
 * Playback quality levels, each tied to the integer stored in preferences; fromValue maps that
 * integer back and returns null for any other number.
 */
package com.telvitor.plugin.youtube.utils;

public enum Quality {
    NORMAL(1),
    HIGH(2);

    int mValue;

    private Quality(int value) {
        mValue = value;
    }

    public static Quality fromValue(int value) {
        switch (value) {
            case 1:
                return NORMAL;
            case 2:
                return HIGH;
            default:
                return null;
        }
    }

    public int getValue() {
        return mValue;
    }
}
