/*
 * Shows the current track's cover art as a textured square on a GL surface, and slides from the
 * previous track's cover to the new one when the current track id changes. onSurfaceCreated drops
 * every cached texture, and onSurfaceChanged sets up the projection, the mesh and the default
 * artwork texture. Each onDrawFrame reads the current track, updates the two shown track ids and a
 * decaying slide offset, and draws the outgoing and current covers. It then deletes textures for
 * any other tracks and asks for another frame. Textures live in a static list guarded by its own
 * lock, with GL ids queued for deletion on the GL thread. A cover comes from a cache file when one
 * exists; otherwise a background task is queued once per track id, and its callback clears the
 * textures and resumes drawing.
 */
package com.telvitor.core.player.ui.widget.cover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Build;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.ui.model.IUpdate;
import com.telvitor.core.player.utils.cache.BuildCache;
import com.telvitor.core.player.utils.cache.CoverTask;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.db.models.Track;
import com.telvitor.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CoverArtRenderer implements GLSurfaceView.Renderer {

    public static final String TAG = CoverArtRenderer.class.getSimpleName();

    private int mWidth;
    private int mHeight;

    /**
     * Determines if the screen needs to be redrawn
     */
    private boolean mRenderable;

    /**
     * Counts idle frame calls to pauseRenderable; once it passes 60 drawing stops, and
     * setRenderable resets it to 0.
     */
    private int mCountCaverRendering = 0;

    /**
     * One bit per track id, set when a cover task has been queued, so getCover queues at most one
     * task per id; it is static and the code here only ever sets bits.
     */
    public static BitSet trackBitSet = new BitSet();
    /**
     * Texture for the bundled artwork, keyed by track index -1; it is used whenever a track's
     * cover is not loaded or its upload runs out of memory.
     */
    private CoverTexture mDefaultTexture;

    private Context mContext;
    /**
     * Reused for every upload to copy the source bitmap into the padded power-of-two bitmap.
     */
    private Canvas mCanvas;

    private MeshSquare mMesh;

    /**
     * Id of the track whose cover is drawn at the centre; -1 until the first frame with a valid
     * track.
     */
    private long mOriginIndex = -1;

    /**
     * Id of the previous track, whose cover slides out beside the current one.
     */
    private long mShiftIndex = -1;

    /**
     * Horizontal offset passed to the mesh: ±1 when a slide starts, then multiplied by 0.95 each
     * frame and snapped to 0 below 0.01; starting from 1, this takes about 90 frames (0.95^90 ≈
     * 0.0099).
     */
    private float mTouchShift;

    /**
     * автоматическая загрузка недостающих кавров
     */
    private boolean mIsCauAuto = false;

    private CoverSurface.OnRequestRender mRequestRenderListener;

    /**
     * The listener is called at the end of every drawn frame and from setRenderable to ask for
     * another frame.
     */
    public CoverArtRenderer(Context context, CoverSurface.OnRequestRender listener) {
        mContext = context;
        mCanvas = new Canvas();

        // Any failure reading the preference, such as the player manager not being available,
        // leaves auto-loading off.
        try {
            mIsCauAuto = App.getPlayerManager().getPreferences().getBoolean("cau_auto", false);
        } catch (Throwable ignored) {
        }

        mRequestRenderListener = listener;
    }

    private int mRenderCount;

    /**
     * While true, the next change of track id starts with a zero offset, so no slide is shown;
     * every drawn frame clears it.
     */
    protected boolean mJustInit = true;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mJustInit = true;

        synchronized (mTexturesBound) {
            int nC = mCleanup.size();
            int nT = mTexturesBound.size();

            for (int i = nC - 1; i >= 0; i--) {
                disposeTexture(gl, mCleanup.get(i));
            }
            mCleanup.clear();

            for (int i = nT - 1; i >= 0; i--) {
                disposeTexture(gl, mTexturesBound.get(i).id);
                mTexturesBound.get(i).dispose();
            }
            mTexturesBound.clear();
        }

        // Cleared so that onSurfaceChanged builds the default texture again for the new surface.
        mDefaultTexture = null;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Resizing re-enables drawing, but the idle counter is not reset here.
        mRenderable = true;

        mWidth = width;
        mHeight = height;

        mJustInit = true;

        int w = mWidth;
        int h = mHeight;

        float marginX = 0f;
        float marginY = 0f;

        // The corners are (-1,-1), (-1,1), (1,-1) and (1,1) at z 0; with both margins 0 the square
        // spans -1 to 1 on each axis.
        float vertexes[] = new float[] {
                -1 + marginX, -1 + marginY, 0,
                -1 + marginX, 1 - marginY, 0,
                1 - marginX, -1 + marginY, 0,
                1 - marginX, 1 - marginY, 0,
        };
        mMesh = new MeshSquare(vertexes);

        gl.glDisable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_BLEND);

        // Define the viewport
        gl.glViewport(0, 0, w, h);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // At the -2.4 depth used in onDrawFrame, the visible half-height is 2.4 × tan 22.5° ≈
        // 0.99, so the square, with a half-height of 1, just fills the view vertically.
        GLU.gluPerspective(gl, 45.0f, ((float) w) / h, 0.1f, 100.0f);

        // Create the model
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // Set the background color to an opaque dark gray
        gl.glClearColor(0.105882352941176470588235292f, 0.121568627450980392156862745f, 0.141176470588235294117647059f, 1.0f);

        // "Enable" only need be called once
        gl.glEnable(GL10.GL_TEXTURE_2D);

        gl.glShadeModel(GL10.GL_SMOOTH);

        // Define nice perspective for the screen
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

        if (mDefaultTexture == null) {
            // Decoded artwork is uploaded under index -1, and its bitmap is recycled after the
            // upload.
            mDefaultTexture = loadSingleTexture(gl, -1, getDefaultArtwork(), true);
        }

        mRenderCount = 1;
    }

    /**
     * A single-slot array reused for each glDeleteTextures call.
     */
    private static int[] CLEANUP_TEXTURE_INDICIES = new int[1];

    /**
     * Static cache with one entry per track id plus the default at -1; every access locks on this
     * list.
     */
    private static List<CoverTexture> mTexturesBound = new ArrayList<CoverTexture>();

    /**
     * GL texture ids waiting to be deleted; they are drained only inside GL callbacks, because
     * disposeTextures may run off the GL thread.
     */
    private static List<Integer> mCleanup = new ArrayList<Integer>();

    private void disposeTexture(GL10 gl, int id) {
        if (id > -1) {
            CLEANUP_TEXTURE_INDICIES[0] = id;
            gl.glDeleteTextures(CLEANUP_TEXTURE_INDICIES.length, CLEANUP_TEXTURE_INDICIES, 0);
            gl.glFlush();
        }
    }

    /**
     * Next power of two
     *
     * @param x value
     * @return smallest power of two not less than x (at least 2)
     */
    public static int nextPOT(int x) {
        // Doubles from 2 until the value is reached: 300 gives 512, 256 gives 256, and 1 gives 2.
        int s = 2;
        while (s < x) {
            s <<= 1;
        }
        return s;
    }

    /**
     * Reuses or creates the cache entry for the id, deleting any earlier GL texture first, then
     * uploads the bitmap padded to power-of-two size. The entry records the new id and the used
     * fraction of its width and height. On OutOfMemoryError it returns the default texture
     * instead.
     */
    protected CoverTexture loadSingleTexture(GL10 gl, long trackIndex, Bitmap moldbmp, boolean allowRecycleSourceBitmap) {
        CoverTexture texture = findTexture(trackIndex);
        if (texture == null) {
            texture = new CoverTexture(trackIndex);
            synchronized (mTexturesBound) {
                mTexturesBound.add(texture);
            }
        } else if (texture.texture != null) {
            disposeTexture(gl, texture.id);
            texture.dispose();
        }
        int w = moldbmp.getWidth();
        int h = moldbmp.getHeight();

        try {
            int potW = nextPOT(w);
            int potH = nextPOT(h);

            // The new bitmap starts fully transparent, so the padding right of and below the drawn
            // source stays transparent.
            Bitmap bmp = Bitmap.createBitmap(potW, potH, Bitmap.Config.ARGB_8888);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!bmp.isPremultiplied())
                    bmp.setPremultiplied(true);
            }

            // Initialize the Canvas
            mCanvas.setBitmap(bmp);

            mCanvas.drawBitmap(moldbmp, 0, 0, null);

            // For a 300×200 cover padded to 512×256, the fractions are 0.586 and 0.781, so only
            // that part of the texture is sampled.
            float uw = ((float) w) / potW;
            float vh = ((float) h) / potH;

            int[] temp = new int[1];
            gl.glGenTextures(1, temp, 0);

            int newid = temp[0];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, temp[0]);

            gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);

            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);

            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

            gl.glFlush();

            texture.setTexture(newid, uw, vh);

            // After the upload neither bitmap is needed; the source is kept only when the caller
            // asks for that.
            if (moldbmp != null && allowRecycleSourceBitmap) {
                moldbmp.recycle();
                moldbmp = null;
            }

            if (bmp != null)
                bmp.recycle();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (moldbmp != null && allowRecycleSourceBitmap)
                moldbmp.recycle();

            // Marking preload stops loadCoverArtBitmap from decoding this track again while the
            // entry stays cached.
            texture.preload = true;

            texture = mDefaultTexture;
        }

        return texture;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Nothing is drawn while paused or when no valid current track can be read.
        if (!mRenderable) {
            return;
        }
        Track currentTrack = getCurrentTrack();
        if (currentTrack == null || currentTrack.getID() == -1) {
            return;
        }

        long index = currentTrack.getID();

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        gl.glLoadIdentity();

        gl.glPushMatrix();

        gl.glTranslatef(0, 0, -2.4f);

        // When the current track changes, the old centre track becomes the sliding one.
        if (index != mOriginIndex) {
            long lastIndex = mOriginIndex;
            long lastIndexCopy = mOriginIndex;
            long prev = mOriginIndex;

            mOriginIndex = index;
            mShiftIndex = prev;

            if (mJustInit) {
                mJustInit = false;
                mTouchShift = 0;
            } else {
                // All three locals hold the old mOriginIndex, so neither of these tests can be
                // true, and the sign comes from mLastDirectionPrev: true gives +1 and false gives
                // -1.
                if (prev == lastIndex && prev != lastIndexCopy) {
                    mLastDirectionPrev = true;
                    mTouchShift = 1;
                } else if (prev == lastIndexCopy && prev != lastIndex) {
                    mLastDirectionPrev = true;
                    mTouchShift = -1;
                } else {
                    if (mLastDirectionPrev) {
                        mTouchShift = 1;
                    } else {
                        mTouchShift = -1;
                    }
                }
            }
        } else {
            if (mTouchShift != 0) {
                if (Math.abs(mTouchShift) == 1) {
                    // now shifting
                }
                mTouchShift *= 0.95f;

                if (Math.abs(mTouchShift) < 0.01f) {
                    mTouchShift = 0;
                }
            }
        }

        mJustInit = false;

        CoverTexture currentTexture = null;

        // A track whose cover is not loaded yet gets the default texture.
        if (mOriginIndex >= 0) {
            currentTexture = getTextureByTrackId(gl, mOriginIndex);
        }

        if (mShiftIndex >= 0) {
            CoverTexture nearTexture = getTextureByTrackId(gl, mShiftIndex);
            if (nearTexture != null) {
                // The outgoing cover sits one unit beyond the current one: a shift of 0.5 draws it
                // at -0.5, and -0.5 draws it at 0.5. With no slide, or no neighbour texture, the
                // frame counts as idle.
                if (mTouchShift > 0) {
                    mMesh.draw(gl, mTouchShift - 1, nearTexture);
                } else if (mTouchShift < 0) {
                    mMesh.draw(gl, mTouchShift + 1, nearTexture);
                } else {

                    pauseRenderable();

                }
            } else {

                pauseRenderable();

            }
        } else {

            pauseRenderable();

        }

        // The current cover is drawn last, so it lies over the outgoing one.
        if (currentTexture != null) {
            mMesh.draw(gl, mTouchShift, currentTexture);
        }

        gl.glPopMatrix();

        // Only the default, shift and origin entries survive; the others are removed and their GL
        // ids are deleted right away on this GL thread.
        synchronized (mTexturesBound) {
            int nT = mTexturesBound.size();
            int nC = mCleanup.size();

            for (int i = nT - 1; i >= 0; i--) {
                CoverTexture txt = mTexturesBound.get(i);
                if (txt.trackIndex != -1 && txt.trackIndex != mShiftIndex && txt.trackIndex != mOriginIndex) {
                    txt.dispose();

                    mCleanup.add(txt.id);

                    mTexturesBound.remove(i);
                } else {
                    if (txt.trackIndex != mOriginIndex) {
                        // The auto-cover flag stays only on the centre track's entry.
                        txt.isAutoCoverArt = false;
                    }
                }
            }

            nC = mCleanup.size();
            for (int i = nC - 1; i >= 0; i--) {
                disposeTexture(gl, mCleanup.get(i));
            }
            mCleanup.clear();
        }

        // Every drawn frame requests the next one; animation stops only through mRenderable.
        mRequestRenderListener.onRequestRender();
    }

    public boolean isDraw() {
        return mRenderable;
    }

    private boolean mLastDirectionPrev = false;

    /**
     * The counter starts at 0 and is tested before it is incremented, so the 62nd idle call after
     * a reset stops drawing.
     */
    private void pauseRenderable() {
        if (mCountCaverRendering > 60) {
            mRenderable = false;
        }
        mCountCaverRendering++;
    }

    /**
     * Called by the cover task callback and by outside code to resume drawing with a fresh idle
     * count.
     */
    public void setRenderable(boolean renderable) {
        mRenderable = renderable;
        mCountCaverRendering = 0;
        mRequestRenderListener.onRequestRender();
    }

    /**
     * Sets the sign of the next slide: true starts it at +1 and false at -1.
     */
    public void setDirection(boolean isPrev) {
        mLastDirectionPrev = isPrev;
    }

    /**
     * Shows the given track with no slide; since origin and shift are the same, the next frame
     * draws no neighbour and counts as idle.
     */
    public void setupIndex(int index) {
        mOriginIndex = index;
        mTouchShift = 0;
        mShiftIndex = index;
    }

    /**
     * Creates a cache entry if none exists. Covers are decoded only when the shift is 0 or exactly
     * ±1, so mid-slide frames never decode. Without a bitmap the default texture is returned, and
     * the centre track is flagged for auto-loading when that preference is on.
     */
    private CoverTexture getTextureByTrackId(GL10 gl, long trackId) {
        CoverTexture texture = findTexture(trackId);

        if (texture == null) {
            texture = new CoverTexture(trackId);
            synchronized (mTexturesBound) {
                mTexturesBound.add(texture);
            }
        }

        if (texture.texture == null) {
            Bitmap cover = null;

            if (mTouchShift == 0 || Math.abs(mTouchShift) == 1) {
                cover = loadCoverArtBitmap(texture);
            }

            if (cover == null) {
                if (trackId == mOriginIndex && !texture.isAutoCoverArt && mIsCauAuto) {
                    texture.isAutoCoverArt = true;
                }

                texture = mDefaultTexture;
            } else {
                texture = loadSingleTexture(gl, trackId, cover, true);
            }
        }

        return texture;
    }

    private CoverTexture findTexture(long trackIndex) {
        synchronized (mTexturesBound) {
            // Scans from the end and returns the first entry with that index, or null.
            for (int i = mTexturesBound.size() - 1; i >= 0; i--) {
                if (mTexturesBound.get(i).trackIndex == trackIndex) {
                    return mTexturesBound.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Any failure looking up the track yields null.
     */
    private Track getTrackWithMediaDB(int trackId) {
        Track track = null;
        try {
            track = App.getPlayerManager().getMediaDB().getTrack(trackId);
        } catch (Throwable ignored) {
        }

        return track;
    }


    /**
     * Returns null for negative ids and for entries marked preload. A cover that cannot be found
     * marks the entry, so later frames skip the lookup until the entry is removed.
     */
    private Bitmap loadCoverArtBitmap(CoverTexture texture) {
        Bitmap bitmap = null;
        if (texture.trackIndex >= 0 && !texture.preload) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "loadCoverArtBitmap..");
            }
            Track track = getTrackWithMediaDB((int) texture.trackIndex);
            if (track != null) {
                bitmap = getCover(track);
                if (bitmap == null) {
                    texture.preload = true;
                }
            }
            if (Logger.DEBUG) {
                Logger.d(TAG, "loadCoverArtBitmap ended..");
            }
        }
        return bitmap;
    }

    /**
     * Queues GL ids for deletion and empties the list, so every cover is reloaded on the next
     * frame. The default entry (-1) is dropped from the list without its id being queued, while
     * mDefaultTexture still refers to it.
     */
    public void disposeTextures() {
        synchronized (mTexturesBound) {
            for (int i = 0; i < mTexturesBound.size(); i++) {
                if (mTexturesBound.get(i).trackIndex != -1) {
                    mCleanup.add(mTexturesBound.get(i).id);
                    mTexturesBound.get(i).dispose();
                }
            }
            mTexturesBound.clear();
        }
    }

    /**
     * Null on any failure, which makes onDrawFrame skip the frame.
     */
    private Track getCurrentTrack() {
        Track track = null;
        try {
            track = App.getPlayerManager().getMediaControl().getMediaState().track;
        } catch (Throwable ignored) {
        }

        return track;
    }

    public void setJustInit() {
        mJustInit = true;
    }

    /**
     * Decodes the bundled artwork as unscaled ARGB_8888 so its pixel size is independent of screen
     * density; returns null on any error.
     */
    public Bitmap getDefaultArtwork() {
        Bitmap bmp = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inScaled = false;

            bmp = BitmapFactory.decodeStream(mContext.getResources().openRawResource(R.drawable.albumart_mp_unknown), null, options);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Locks on the renderer. If the cover is already cached as a file, it is decoded; otherwise a
     * save-or-search task is queued the first time this track id is seen. When that task reports
     * back, the callback clears the textures and resumes drawing, so the next frame reads the new
     * file.
     */
    private synchronized Bitmap getCover(Track track) {
        Bitmap bitmap = null;
        if (track != null) {
            File coverFile = BuildCache.getCoverFile(track);
            if (coverFile != null && coverFile.exists()) {
                bitmap = BitmapFactory.decodeFile(coverFile.getAbsolutePath());
            } else {
                if (!trackBitSet.get(track.getID())) {
                    trackBitSet.set(track.getID(), true);
                    EventBusManager.getEventBus().post(new EventBusManager.CoverIndicator(EventBusManager.EventType.PROGRESS_COVER, false));
                    BuildCache.addTaskSaveCacheOrSearchCover(new CoverTask(mContext, track, new IUpdate() {
                        @Override
                        public void onUpdate(CoverTask task) {
                            EventBusManager.getEventBus().post(new EventBusManager.CoverIndicator(EventBusManager.EventType.PROGRESS_COVER, false));
                            disposeTextures();
                            setRenderable(true);
                        }
                    }));
                }
            }
        }
        return bitmap;
    }
}
