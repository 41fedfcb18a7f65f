/*
 * Hosts CoverArtRenderer in a GLSurfaceView that redraws only on request, with the renderer asking
 * for each new frame through an OnRequestRender callback. A layout attribute can make the view
 * square, sized from its measured width or height. The public methods forward direction,
 * progress-indicator and renderable changes to the renderer and do nothing before it exists, as in
 * edit mode.
 */
package com.telvitor.dashlinq.ui.customElements.cover;

import android.content.Context;
import android.content.res.TypedArray;
import android.opengl.GLSurfaceView;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.IProgressIndicator;

public class CoverSurface extends GLSurfaceView {

    @Nullable
    private IProgressIndicator mProgressIndicatorListener;
    private Context mContext = null;
    private CoverArtRenderer mCoverArtRenderer = null;
    private boolean mIsWidth = false;
    private boolean mIsHeight = false;

    public CoverSurface(Context context) {
        super(context);
        mContext = context;
        if (!this.isInEditMode()) {
            initView(context, null);
        }
    }

    public CoverSurface(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        if (!isInEditMode()) {
            initView(context, attr);
        }
    }

    /**
     * Reads the "width" or "height" choice from the first CoverSurfaceView attribute; any other
     * value leaves both flags false.
     */
    private void initView(Context context, AttributeSet attrs) {


        TypedArray att = context.obtainStyledAttributes(attrs, R.styleable.CoverSurfaceView);
        if (att != null) {
            String direction;
            direction = att.getString(0);
            if (direction != null) {
                if (direction.equals("height")){
                    mIsHeight = true;
                }else if (direction.equals("width")){
                    mIsWidth = true;
                }
            }
            att.recycle();
        }


        mCoverArtRenderer = new CoverArtRenderer(mContext, new OnRequestRender() {
            @Override
            public void onRequestRender() {
                CoverSurface.this.requestRender();
            }
        });
        this.setRenderer(mCoverArtRenderer);
        // Frames are drawn only when requested; the renderer requests the next one at the end of
        // each frame while rendering is enabled.
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void disposeTextures() {
        if (mCoverArtRenderer != null) mCoverArtRenderer.disposeTextures();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // "width" makes the view a square with side equal to the measured width; "height" does the
        // same with the measured height.
        if (mIsWidth){
            int parentWidth = getMeasuredWidth();
            this.setMeasuredDimension(parentWidth, parentWidth);
        } else if (mIsHeight){
            int parentHeight = getMeasuredHeight();
            this.setMeasuredDimension(parentHeight, parentHeight);
        }else {
            this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Marks the renderer so the first track change after resuming shows no slide, then
        // restarts rendering once the GL thread is running again.
        setJustInit();
        super.onResume();
        setRenderable(true);
    }

    public void setDirection(boolean isPrev) {
        if (mCoverArtRenderer != null) {
            mCoverArtRenderer.setDirection(isPrev);
        }
    }

    public void setJustInit() {
        if (mCoverArtRenderer != null) {
            mCoverArtRenderer.setJustInit();
        }
    }

    public void setProgressIndicatorListener(IProgressIndicator listener) {
        mProgressIndicatorListener = listener;
        if (mCoverArtRenderer != null) {
            mCoverArtRenderer.setProgressIndicatorListener(listener);
        }
    }

    /**
     * Hides the progress indicator before changing the renderer state; does nothing when no
     * renderer was created.
     */
    public void setRenderable(boolean renderable) {
        if (mCoverArtRenderer != null) {
            if (mProgressIndicatorListener != null) {
                mProgressIndicatorListener.onProgressIndicator(false);
            }
            mCoverArtRenderer.setRenderable(renderable);
        }
    }


    interface OnRequestRender {
        public void onRequestRender();
    }
}
