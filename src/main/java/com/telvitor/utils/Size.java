/*
 * Immutable pair of pixel dimensions, fixed at construction and never checked, so zero or negative
 * values pass through.
 */
package com.telvitor.utils;

/**
 * Width and height in pixels, e.g. of a cover or plugin icon to render.
 */
public class Size {
    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
