/*
 * Target pixel sizes and cache file-name suffixes for cover images. TRACK_SMALL_COVER is fixed at
 * 100x100. ALBUM_COVER and PLAYER_COVER start at zero and are filled from the display size the
 * first time either getter sees a zero.
 */
package com.telvitor.core.player.utils.cache;

import com.telvitor.core.player.utils.Utils;
import com.telvitor.utils.Logger;

public enum ImageSize {
    ORIGINAL_IMAGE_COVER,
    ALBUM_COVER,
    PLAYER_COVER,
    TRACK_SMALL_COVER(100, 100);
    private int width = 0;
    private int height = 0;

    /**
     * Sets PLAYER_COVER to the display size and ALBUM_COVER to half of it, so 1080 gives 1080 and
     * 540. ORIGINAL_IMAGE_COVER is never set, so its getters keep returning 0 and run this check
     * again on every call.
     */
    private void init() {
        if (!ALBUM_COVER.isInitByWindow() || !PLAYER_COVER.isInitByWindow()) {
            Logger.w(ImageSize.class.getSimpleName(), "[Init Size ] ");
            int size = Utils.getDisplaySize();
            PLAYER_COVER.width = size;
            PLAYER_COVER.height = size;
            ALBUM_COVER.width = (int) ((float) size / 2);
            ALBUM_COVER.height = (int) ((float) size / 2);
        }
    }

    ImageSize() {
    }

    ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    private boolean isInitByWindow() {
        return this.width > 0 && this.height > 0;
    }

    public String getFileName() {
        switch (this) {
            case ORIGINAL_IMAGE_COVER: return "cover-original.jpg";
            case ALBUM_COVER: return  "_album.jpg";
            case PLAYER_COVER: return "_player.jpg";
            case TRACK_SMALL_COVER: return "_small.jpg";
        }
        // Every constant returns inside the switch; this line is there to satisfy the compiler.
        return "_cover.jpg";
    }

    public int getHeight() {
        if (this.height == 0)
            init();
        return this.height;
    }

    public int getWidth() {
        if (this.width == 0)
            init();
        return this.width;
    }

    /**
     * A non-zero height set here stops getHeight from calling init.
     */
    public void setHeight(int h) {
        this.height = h;
    }

}
