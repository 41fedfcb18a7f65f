/*
 * Wraps one CoverArtRenderer and forwards every public call to it. Each call is guarded, because
 * the renderer is never created in the layout editor. The renderer gets an OnRequestRender
 * callback that calls requestRender, so in when-dirty mode it can ask for its own frames.
 */
package com.telvitor.dashlinq.ui.customElements.cover;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.telvitor.dashlinq.ui.IProgressIndicator;
import com.telvitor.db.TrackCategoryItem;

/**
 * The player's cover art: a GLSurfaceView drawn by CoverArtRenderer, which reads the playing track
 * from the media state and slides the new cover in from the side the track change came from.
 */
public class CustomGLSurfaceView extends GLSurfaceView {

    public enum ANIMATION {
        ANIMATION_FROM_RIGHT_TO_LEFT,
        ANIMATION_FROM_LEFT_TO_RIGHT,
        ANIMATION_WITHOUT
    }

    /**
     * Null in edit mode, and every method checks it before use.
     */
    private CoverArtRenderer mCoverArtRenderer;

    public CustomGLSurfaceView(Context context) {
        super(context);
        initView(context);
    }

    public CustomGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Layout previews skip GL setup entirely and leave the renderer null.
        if (isInEditMode()) {
            return;
        }
        mCoverArtRenderer = new CoverArtRenderer(context, new OnRequestRender() {
            @Override
            public void onRequestRender() {
                requestRender();
            }
        });
        // setRenderer starts the GL thread, and setRenderMode needs that thread, so this order
        // must be kept.
        setRenderer(mCoverArtRenderer);
        // Frames are drawn on request only; the renderer asks for the next frame while it slides.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Shows the cover of the playing track; the animation names the slide direction (right to
     * left for the next track, left to right for the previous one) or none.
     */
    public void setTrack(TrackCategoryItem track, ANIMATION animation) {
        if (mCoverArtRenderer == null) {
            return;
        }
        // The next track (right to left) passes false and the previous track (left to right)
        // passes true, matching setDirection's isPrev. Any other value resets without a slide.
        switch (animation) {
            case ANIMATION_FROM_RIGHT_TO_LEFT:
                mCoverArtRenderer.setDirection(false);
                break;
            case ANIMATION_FROM_LEFT_TO_RIGHT:
                mCoverArtRenderer.setDirection(true);
                break;
            default:
                mCoverArtRenderer.setJustInit();
                break;
        }
        // Rendering is switched on after every track change, whatever setRenderable was set to
        // before.
        mCoverArtRenderer.setRenderable(true);
    }

    /**
     * The next cover slides in from the left (previous track) or from the right.
     */
    public void setDirection(boolean isPrev) {
        if (mCoverArtRenderer != null) {
            mCoverArtRenderer.setDirection(isPrev);
        }
    }

    public void setRenderable(boolean renderable) {
        if (mCoverArtRenderer != null) {
            mCoverArtRenderer.setRenderable(renderable);
        }
    }

    public void setProgressIndicatorListener(IProgressIndicator listener) {
        if (mCoverArtRenderer != null) {
            mCoverArtRenderer.setProgressIndicatorListener(listener);
        }
    }

    public void disposeTextures() {
        if (mCoverArtRenderer != null) {
            mCoverArtRenderer.disposeTextures();
        }
    }

    @Override
    public void onResume() {
        // The first frame after a resume snaps into place instead of sliding.
        if (mCoverArtRenderer != null) {
            // Set before super.onResume, so the state is already in place when the GL thread
            // resumes.
            mCoverArtRenderer.setJustInit();
        }
        super.onResume();
        if (mCoverArtRenderer != null) {
            // Rendering is switched on only after the GL thread has been resumed.
            mCoverArtRenderer.setRenderable(true);
        }
    }

    /**
     * Package-private hook through which the renderer asks this view for a frame.
     */
    interface OnRequestRender {
        void onRequestRender();
    }
}
