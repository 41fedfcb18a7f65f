/*
 * Holds one process-wide instance, set by init, that caches a Typeface per asset path in a map
 * guarded by the instance lock. Callers must call init with an AssetManager before getInstance
 * returns anything usable. Calling init again replaces the instance and drops its cache.
 */
package com.telvitor.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded from the app assets, each created once and then shared.
 */
public class FontManager {

    public static final String TAG = FontManager.class.getSimpleName();

    private static FontManager sInstance;

    private final AssetManager mAssetManager;
    private final Map<String, Typeface> mFonts = new HashMap<>();

    private FontManager(AssetManager assetManager) {
        mAssetManager = assetManager;
    }

    public static void init(AssetManager assetManager) {
        sInstance = new FontManager(assetManager);
    }

    /**
     * Null until init has been called.
     */
    public static FontManager getInstance() {
        return sInstance;
    }

    /**
     * @param asset path of the font file inside assets
     * @return the typeface, or null if the asset can't be read as a font (the failure is not
     * cached, so a later call tries again)
     */
    public synchronized Typeface getFont(String asset) {
        // Being synchronized keeps two threads from loading the same asset twice or changing the
        // HashMap at the same time.
        Typeface font = mFonts.get(asset);
        if (font == null) {
            try {
                font = Typeface.createFromAsset(mAssetManager, asset);
                mFonts.put(asset, font);
            } catch (RuntimeException e) {
                Logger.e(TAG, "Could not load font " + asset, e);
                return null;
            }
        }
        return font;
    }
}
