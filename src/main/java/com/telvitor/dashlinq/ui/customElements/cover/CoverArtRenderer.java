/*
 * Renders the current track's cover art as an OpenGL ES 1.x textured square and slides the
 * previous cover out when the track changes. The GL thread drives everything through onDrawFrame:
 * it reads the media state when mCurrentTextureInfo is null, loads or reuses a texture for the
 * current cover (mOriginIndex) and the one sliding out (mShiftIndex), draws both offset by
 * mTouchShift, then frees every other texture. Missing covers are fetched asynchronously on the
 * main thread, and a successful fetch calls reloadCover, which drops the cached textures and
 * re-enables rendering. After more than 60 idle frames rendering pauses until setRenderable is
 * called again.
 */
package com.telvitor.dashlinq.ui.customElements.cover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.IProgressIndicator;
import com.telvitor.dashlinq.utils.cover.CoverHelper;
import com.telvitor.dashlinq.utils.cover.GlideApp;
import com.telvitor.dashlinq.utils.cover.ImageSize;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CoverArtRenderer implements GLSurfaceView.Renderer {
    public static final String TAG = CoverArtRenderer.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Reused for every glDeleteTextures call so deleting one texture allocates no array.
     */
    private final int mCleanupTextureIndices[] = new int[1]; // use a single element array
    private final List<CoverTexture> mTexturesBound = new ArrayList<>();
    /**
     * Texture names waiting for deletion; disposeTextures cannot delete them itself, so
     * onDrawFrame or onSurfaceCreated deletes them with a GL handle.
     */
    private final List<Integer> mCleanup = new ArrayList<>();
    /**
     * Track IDs with an asynchronous cover load in flight; written from the main thread and read
     * on the GL thread, so it needs a concurrent set.
     */
    private Set<Integer> mLoading = new ConcurrentSkipListSet<>();
    @Nullable
    private IProgressIndicator mProgressIndicatorListener;
    /**
     * Idle frames counted by pauseRenderable; setRenderable resets it to 0.
     */
    private int mCountCaverRendering = 0;
    @NonNull
    private final AtomicReference<CoverTextureInfo> mOriginIndex = new AtomicReference<>(new CoverTextureInfo());
    @NonNull
    private final AtomicReference<CoverTextureInfo> mShiftIndex = new AtomicReference<>(new CoverTextureInfo());
    private boolean mLastDirectionPrev = false;
    private MeshSquare mMesh;
    private boolean mRenderable = false;
    private boolean mJustInit = true;
    /**
     * Slide offset of the current cover: ±1 right after a change, decaying toward 0 as frames are
     * drawn.
     */
    private float mTouchShift;
    @Nullable
    private CoverTextureInfo mCurrentTextureInfo = null;
    private Context mContext;
    private Canvas mCanvas;
    private CoverTexture mDefaultTexture;
    private CustomGLSurfaceView.OnRequestRender mRequestRenderListener;
    /**
     * Runs when an asynchronous cover load ends; on success every texture is rebuilt so the new
     * bitmap is picked up on the next frame.
     */
    private BitmapSimpleTarget.FinishListener mFinishListener = new BitmapSimpleTarget.FinishListener() {
        @Override
        public void onFinish(int id, boolean result) {
            mLoading.remove(id);
            if (result && !Utils.isActivityFinishingOrDestroyed(mContext))
                reloadCover();
        }
    };

    CoverArtRenderer(Context context, CustomGLSurfaceView.OnRequestRender onRequestRender) {
        mContext = context;
        mCanvas = new Canvas();
        mRequestRenderListener = onRequestRender;
    }

    private void disposeTexture(GL10 gl, int id) {
        // An ID of -1 marks a texture that was never uploaded, so there is nothing to delete.
        if (id > -1) {
            mCleanupTextureIndices[0] = id;
            gl.glDeleteTextures(mCleanupTextureIndices.length, mCleanupTextureIndices, 0);
            gl.glFlush();
        }
    }

    /**
     * Linear search by CoverTextureInfo equality; returns null when no bound texture matches.
     */
    private CoverTexture findTexture(@NonNull CoverTextureInfo info) {
        synchronized (mTexturesBound) {
            for (int i = mTexturesBound.size() - 1; i >= 0; i--) {
                if (mTexturesBound.get(i).mInfo.equals(info)) {
                    return mTexturesBound.get(i);
                }
            }
            return null;
        }
    }

    @Nullable
    private Bitmap getCover(final TrackCategoryItem track) {
        if (track == null) {
            return null;
        }

        // First tries a synchronous load; on success the result is copied as a mutable bitmap,
        // which loadSingleTexture later recycles.
        Bitmap bmp = CoverHelper.loadBitmap(GlideApp.with(mContext), track, ImageSize.PLAYER_COVER.getSize().getWidth(),
                DownsampleStrategy.DEFAULT, false, 500L);
        if (bmp != null) {
            Logger.d(TAG, "Bitmap: " + bmp.toString() + " " + bmp.getWidth() + "x" + bmp.getHeight());
            return bmp.copy(bmp.getConfig(), true);
        }
        // A load for this track is already in flight, so no second request is queued; the texture
        // stays on the default art until the finish listener fires.
        if (mLoading.contains(track.getID())) {
            return null;
        }

        loadCover(track);
        return null;
    }

    @Nullable
    private Bitmap getDefaultArtwork() {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options bf = new BitmapFactory.Options();
            bf.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bf.inScaled = false;
            InputStream in = mContext.getResources().openRawResource(R.drawable.albumart_mp_unknown);
            bitmap = BitmapFactory.decodeStream(in, null, bf);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns the cached texture for info, or uploads one from its cover bitmap, falling back to
     * mDefaultTexture when no bitmap is available yet.
     */
    private CoverTexture getTextureByTrackId(GL10 gl, @NonNull CoverTextureInfo info) {

        CoverTexture texture = findTexture(info);
        if (texture == null) {
            texture = new CoverTexture(info);
            synchronized (mTexturesBound) {
                mTexturesBound.add(texture);
            }
        }

        // is image loaded?
        if (texture.mTexture == null) {
            Bitmap bmp = null;
            // Bitmaps are only fetched while the slide is at rest (0) or has just started (±1), so
            // decoding never stalls the frames in between.
            if (mTouchShift == 0.f || Math.abs(mTouchShift) == 1.f) {
                bmp = loadCoverArtBitmap(texture);
            }
            if (bmp == null) {
                texture = mDefaultTexture;
            } else {
                texture = loadSingleTexture(gl, info, bmp, true);
            }
        }
        return texture;
    }

    /**
     * Glide requests are posted to the main looper; the ID enters mLoading before the request and
     * leaves it if the request cannot start.
     */
    private void loadCover(final TrackCategoryItem track) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!Utils.isActivityFinishingOrDestroyed(mContext)) {
                    mLoading.add(track.getID());
                    if (!CoverHelper.loadBitmap(GlideApp.with(mContext), track, ImageSize.PLAYER_COVER.getSize().getWidth(),
                            DownsampleStrategy.DEFAULT, false,
                            new BitmapSimpleTarget(track.getID(), mFinishListener))) {
                        Logger.d(TAG, "Loading bitmap failed");
                        mLoading.remove(track.getID());
                    }
                }
            }
        });
    }

    private Bitmap loadCoverArtBitmap(CoverTexture texture) {
        TrackCategoryItem track = null;
        Bitmap bm = null;

        // mPreload marks a texture whose cover was already requested but not yet available;
        // returning null keeps it on the default art without asking again every frame.
        if (!texture.mInfo.isValid() || texture.mPreload)
            return null;

        try {
            if (texture.mInfo.isValid()) {
                track = StreamServiceConnection.get().getMediaDB()
                        .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, texture.mInfo.getCategoryItemType())
                        .getItem(texture.mInfo.getCategoryItemID())
                        .getTrack(texture.mInfo.getTrackID());
            }
        } catch (Throwable e) {
            // The first lookup uses the category item type; if it throws, the lookup is retried
            // with the category type.
            try {
                if (texture.mInfo.isValid()) {
                    track = StreamServiceConnection.get().getMediaDB()
                            .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, texture.mInfo.getCategoryType())
                            .getItem(texture.mInfo.getCategoryItemID())
                            .getTrack(texture.mInfo.getTrackID());
                }
            } catch (Throwable ignored) {
            }
        }

        if (track != null) {
            bm = getCover(track);
            if (bm == null) {
                // No bitmap yet, so mark the texture to skip further lookups until dispose()
                // clears the flag.
                texture.mPreload = true;
            }
        }
        return bm;
    }

    /**
     * Uploads bm as a GL texture for textureInfo, replacing any texture already bound for it, and
     * recycles bm when recycle is true.
     */
    private CoverTexture loadSingleTexture(GL10 gl, @NonNull CoverTextureInfo textureInfo, Bitmap bm,
                                           boolean recycle) {

        CoverTexture texture = findTexture(textureInfo);
        if (texture == null) {
            texture = new CoverTexture(textureInfo);
            synchronized (mTexturesBound) {
                mTexturesBound.add(texture);
            }
        } else if (texture.mTexture != null) {
            disposeTexture(gl, texture.mID);
            texture.dispose();
        }

        try {
            // GL ES 1.x textures are sized to powers of two, so the bitmap is drawn into the
            // top-left of a larger canvas; e.g. 500x300 gives 512x512.
            int w = nextPOT(bm.getWidth());
            int h = nextPOT(bm.getHeight());
            Bitmap texBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            if (Build.VERSION.SDK_INT >= 19 && !texBmp.isPremultiplied()) {
                texBmp.setPremultiplied(true);
            }

            mCanvas.setBitmap(texBmp);
            mCanvas.drawBitmap(bm, 0, 0, null);

            // The used fraction of the texture, e.g. 500/512 ≈ 0.977, becomes the UV extent so the
            // padding is never sampled.
            float shiftU = (float) bm.getWidth() / w;
            float shiftV = (float) bm.getHeight() / h;

            int[] textureIdList = new int[1];
            gl.glGenTextures(1, textureIdList, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIdList[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);

            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texBmp, 0);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glFlush();

            texture.setTexture(textureIdList[0], shiftU, shiftV);

            if (recycle) {
                bm.recycle();
                bm = null;
            }

            if (texBmp != null) {
                texBmp.recycle();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (bm != null && recycle) {
                bm.recycle();
            }
            texture.mPreload = true;
            texture = mDefaultTexture;
        }
        return texture;
    }

    // smallest power of two that is at least x, never below 2
    private static int nextPOT(int x) {
        int pot;
        // e.g. x = 1 gives 2, x = 500 gives 512, x = 512 gives 512.
        for (pot = 2; pot < x; pot <<= 1) {
        }
        return pot;
    }

    /**
     * Called on each frame with no slide in progress; the first 61 calls only count, and the next
     * one stops rendering and forces the media state to be read again when rendering resumes.
     */
    private void pauseRenderable() {
        if (mCountCaverRendering > 60) {
            mRenderable = false;
            mCurrentTextureInfo = null;
        }
        mCountCaverRendering++;
    }

    /**
     * Hides the progress indicator, drops all cached textures and restarts rendering so the newly
     * loaded cover is fetched again.
     */
    private void reloadCover() {
        if (mProgressIndicatorListener != null) {
            mProgressIndicatorListener.onProgressIndicator(false);
        }
        disposeTextures();
        setRenderable(true);
    }

    /**
     * Only marks textures for deletion and clears the list; the GL names are freed later on the GL
     * thread. Entries whose info is invalid are dropped from the list without being queued.
     */
    void disposeTextures() {
        synchronized (mTexturesBound) {
            for (int i = 0; i < mTexturesBound.size(); ++i) {
                if (mTexturesBound.get(i).mInfo.isValid()) {
                    mCleanup.add(mTexturesBound.get(i).mID);
                    mTexturesBound.get(i).dispose();
                }
            }
            mTexturesBound.clear();
        }
    }

    public boolean isDraw() {
        return mRenderable;
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        if (!mRenderable) {
            return;
        }
        // A null current info forces a fresh read of the media state; setDirection and
        // setRenderable clear it for this purpose.
        if (mCurrentTextureInfo == null) {
            try {
                IMediaControl.MediaState mediaState = StreamServiceConnection.get().getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                mCurrentTextureInfo = new CoverTextureInfo(mediaState);
            } catch (Throwable ignored) {
            }
        }

        final CoverTextureInfo currentInfo = mCurrentTextureInfo;
        if (currentInfo == null || !currentInfo.isValid()) {
            return;
        }

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        gl.glLoadIdentity();
        gl.glPushMatrix();
        // Moves the square back into view; with the 45° projection the square spanning -1..1 fills
        // most of the view.
        gl.glTranslatef(0.0f, 0.0f, -2.4f);

        // The track changed: the cover that was centred becomes the sliding one, and mTouchShift
        // is set to the start of the slide.
        if (!currentInfo.equals(mOriginIndex.get())) {
            CoverTextureInfo previous = mOriginIndex.get();
            CoverTextureInfo twoBack = mOriginIndex.get();
            CoverTextureInfo shiftTmp = mOriginIndex.get();
            mOriginIndex.set(currentInfo);
            mShiftIndex.set(shiftTmp);
            // The first change after a surface init or resume shows the cover in place with no
            // slide.
            if (mJustInit) {
                mJustInit = false;
                mTouchShift = 0;
            } else if (shiftTmp.equals(previous) && !shiftTmp.equals(twoBack)) {
                mLastDirectionPrev = true;
                mTouchShift = 1;
            } else if (shiftTmp.equals(twoBack) && !shiftTmp.equals(previous)) {
                mLastDirectionPrev = true;
                mTouchShift = -1;
            } else {
                // The slide direction comes from the last setDirection call: +1 when moving to the
                // previous track, -1 otherwise.
                if (mLastDirectionPrev) {
                    mTouchShift = 1;
                } else {
                    mTouchShift = -1;
                }
            }
        } else {
            if (mTouchShift != 0) {
                // Each frame keeps 95% of the offset, so from 1 it falls below 0.01 and snaps to 0
                // after about 90 frames.
                mTouchShift = mTouchShift * 0.95f;
                if (Math.abs(mTouchShift) < 0.01f) {
                    mTouchShift = 0;
                }
            }
        }
        mJustInit = false;

        CoverTexture currentTexture = null;
        if (mOriginIndex.get().isValid()) {
            currentTexture = getTextureByTrackId(gl, mOriginIndex.get());
        }

        if (mShiftIndex.get().isValid()) {
            CoverTexture shiftedTexture = getTextureByTrackId(gl, mShiftIndex.get());
            if (shiftedTexture != null) {
                // The outgoing cover is drawn one unit away from the current one, e.g. shift 0.4
                // draws it at -0.6 and shift -0.4 at 0.6.
                if (mTouchShift > 0) {
                    mMesh.draw(gl, mTouchShift - 1, shiftedTexture);
                } else if (mTouchShift < 0) {
                    mMesh.draw(gl, mTouchShift + 1, shiftedTexture);
                } else {
                    // No slide left to draw, so this counts as an idle frame.
                    pauseRenderable();
                }
            } else {
                pauseRenderable();
            }
        } else {
            pauseRenderable();
        }

        // keep this at the end - the current cover is drawn over the shifted one
        if (currentTexture != null) {
            mMesh.draw(gl, mTouchShift, currentTexture);
        }

        gl.glPopMatrix(); // end of scrolly thing

        // Frees every texture other than the two in use and deletes queued GL names, which can
        // only be done here on the GL thread.
        synchronized (mTexturesBound) {
            final int vitalSize = mTexturesBound.size();
            for (int i = vitalSize - 1; i >= 0; --i) {
                CoverTexture tmpText = mTexturesBound.get(i);
                if (tmpText.mInfo.isValid() && !tmpText.mInfo.equals(mShiftIndex.get())
                        && !tmpText.mInfo.equals(mOriginIndex.get())) {
                    tmpText.dispose();
                    mCleanup.add(tmpText.mID);
                    mTexturesBound.remove(i);
                } else if (!tmpText.mInfo.equals(mOriginIndex.get())) {
                    tmpText.mIsAutoCoverArt = false;
                }
            }
            for (int i = mCleanup.size() - 1; i >= 0; --i) {
                disposeTexture(gl, mCleanup.get(i));
            }
            mCleanup.clear();
        }

        // Asks for another frame, so drawing continues each frame until mRenderable turns false.
        mRequestRenderListener.onRequestRender();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        // A new surface size restarts rendering without a slide on the first change.
        mRenderable = true;
        mJustInit = true;

        // The aspect inset is 0, so the square spans -1..1 on both axes.
        float aspect = 0;
        float mid = aspect / 2;
        float ourmain[] = {
                -1 + mid, -1 + mid, 0.0f,    // 0. left-bottom-front
                -1 + mid, 1 - mid, 0.0f,    // 1. left-top-front
                1 - mid, 1 - mid, 0.0f,    // 2. right-top-front
                1 - mid, -1 + mid, 0.0f,    // 3. right-bottom-front
        };

        mMesh = new MeshSquare(ourmain);

        gl.glDisable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_BLEND);

        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, 45.0f, (float) width / (float) height, 0.1f, 100.0f);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        gl.glClearColor(27.f / 255.f, 31.f / 255.f, 36.f / 255.f, 1.0f);

        gl.glEnable(GL10.GL_TEXTURE_2D);                // Enable Texture Mapping
        gl.glShadeModel(GL10.GL_SMOOTH);                // Enable Smooth Shading
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

        // The default art is uploaded once per GL context; onSurfaceCreated clears it so it is
        // rebuilt for a new context.
        if (mDefaultTexture == null) {
            mDefaultTexture = loadSingleTexture(gl, new CoverTextureInfo(), getDefaultArtwork(), true);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new GL context means earlier texture names are no longer valid, so all cached and
        // queued textures are dropped.
        mJustInit = true;
        synchronized (mTexturesBound) {
            final int cleanSize = mCleanup.size();
            final int FSize = mTexturesBound.size();
            for (int i = cleanSize - 1; i >= 0; --i)
                disposeTexture(gl, mCleanup.get(i));
            mCleanup.clear();

            for (int i = FSize - 1; i >= 0; --i) {
                disposeTexture(gl, mTexturesBound.get(i).mID);
                mTexturesBound.get(i).dispose();
            }
            mTexturesBound.clear();
        }

        mDefaultTexture = null;
    }

    /**
     * Sets the slide direction used for the next track change and forces the media state to be
     * read again.
     */
    void setDirection(boolean isPrev) {
        mLastDirectionPrev = isPrev;
        mCurrentTextureInfo = null;
    }

    void setJustInit() {
        mJustInit = true;
    }

    void setProgressIndicatorListener(IProgressIndicator listener) {
        mProgressIndicatorListener = listener;
    }

    /**
     * Resets the idle-frame counter, requests a frame and forces a fresh read of the media state,
     * so the next frame draws the current track.
     */
    void setRenderable(boolean renderable) {
        mRenderable = renderable;
        mCountCaverRendering = 0;
        mRequestRenderListener.onRequestRender();
        mCurrentTextureInfo = null;
    }

}
