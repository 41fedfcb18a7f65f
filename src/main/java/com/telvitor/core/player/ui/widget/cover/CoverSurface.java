/*
 * GL surface that hosts a CoverArtRenderer and redraws only when the renderer asks through its
 * OnRequestRender callback. A styleable attribute can make the view square by copying its measured
 * width or height into the other side. In the layout editor no renderer is created, so the methods
 * that forward to it do nothing.
 */
package com.telvitor.core.player.ui.widget.cover;

import android.content.Context;
import android.content.res.TypedArray;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.telvitor.core.R;
import com.telvitor.core.receiver.EventBusManager;

public class CoverSurface extends GLSurfaceView {
	private Context mContext = null;
	private CoverArtRenderer mCoverArtRenderer = null;
	private boolean isWidth = false;
	private boolean isHeight = false;
	
	public interface OnRequestRender {
		void onRequestRender();
	}
	
	public CoverSurface(Context context) {
		super(context);
		
		mContext = context;
		
		if(!isInEditMode())
			initView(context, null);
	}
	
	public CoverSurface(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		
		if(!isInEditMode())
			initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs)
	{
		// A value of "height" or "width" picks the side that sets the square; any other value, or
		// none, leaves both flags false.
		TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CoverSurfaceView);
        
		if(a != null) {
			String squareType = a.getString(R.styleable.CoverSurfaceView_squareWidthCoverSurface_type);
			if(squareType != null) {
	    		if (squareType.equals("height")) {
	    			isHeight = true;
	    		} else if (squareType.equals("width")) {
	    			isWidth = true;
	    		}
			}
			
			a.recycle();
		}
		
		mCoverArtRenderer = new CoverArtRenderer(mContext, new OnRequestRender() {
			@Override
			public void onRequestRender() {
				requestRender();
			}
		});
		
		// GLSurfaceView accepts setRenderMode only after setRenderer; with RENDERMODE_WHEN_DIRTY a
		// frame is drawn only after requestRender.
		setRenderer(mCoverArtRenderer);
		
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	public void disposeTextures() {
		if(mCoverArtRenderer != null) {
			mCoverArtRenderer.disposeTextures();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (isWidth)
        {
            int size = getMeasuredWidth();
            setMeasuredDimension(size, size);
        }
        else if (isHeight)
        {
        	int size = getMeasuredHeight();
        	setMeasuredDimension(size, size);
        }
        else setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// The renderer is reset before the GL thread resumes and made renderable only afterwards.
		setJustInit();
		super.onResume();
		setRenderable(true);
	}
	
	public void setDirection(boolean next) {
		if(mCoverArtRenderer != null) {
			mCoverArtRenderer.setDirection(next);
		}
	}
	
	public void setJustInit() {
		if(mCoverArtRenderer != null)
			mCoverArtRenderer.setJustInit();
	}
	
	public void setRenderable(boolean renderable) {
		if(mCoverArtRenderer != null) {
			// Each call posts a PROGRESS_COVER event with false, whatever the renderable value.
			EventBusManager.getEventBus().post(new EventBusManager.CoverIndicator(EventBusManager.EventType.PROGRESS_COVER, false));
			mCoverArtRenderer.setRenderable(renderable);
		}
	}
}
