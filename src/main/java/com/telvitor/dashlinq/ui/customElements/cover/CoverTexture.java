/*
 * Holds one cover texture: its GL name, the track info it shows and the UV coordinates mapped onto
 * the square. The renderer creates it with mID -1, fills it through setTexture after upload, and
 * calls dispose to make it reload. mPreload keeps a texture on default art until dispose clears
 * it.
 */
package com.telvitor.dashlinq.ui.customElements.cover;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class CoverTexture {

    @Nullable
    FloatBuffer mBuffer;
    boolean mPreload = false;
    @NonNull
    CoverTextureInfo mInfo;
    boolean mIsAutoCoverArt = false;
    @Nullable
    float[] mTexture;
    public int mID;

    CoverTexture(@NonNull CoverTextureInfo coverTextureInfo) {
        mInfo = coverTextureInfo;
        mID = -1;
    }

    /**
     * Clearing mTexture makes the renderer upload the cover again on next use; clear() only resets
     * the buffer's position and limit.
     */
    void dispose() {
        mPreload = false;
        mTexture = null;
        if (mBuffer != null) {
            mBuffer.clear();
        }
    }

    /**
     * The texture corners run from 0 to shiftU and shiftV, so only the part filled with the bitmap
     * is shown.
     */
    void setTexture(int id, float shiftU, float shiftV) {
        mID = id;
        mTexture = new float[]{// Mapping coordinates for the vertices
                0.0f, shiftV, // top left (V2)
                0.0f, 0.0f, // bottom left (V1)
                shiftU, shiftV, // top right (V4)
                shiftU, 0.0f // bottom right (V3)
        };
        // Direct, native-order storage is what GL vertex and texture pointers read; four bytes per
        // float.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(mTexture.length * (Float.SIZE / Byte.SIZE));
        byteBuffer.order(ByteOrder.nativeOrder());
        mBuffer = byteBuffer.asFloatBuffer();
        mBuffer.put(mTexture);
        mBuffer.position(0);
    }
}
