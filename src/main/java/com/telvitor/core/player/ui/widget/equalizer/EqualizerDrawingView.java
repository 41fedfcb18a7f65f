/*
 * Captures a finger stroke drawn over the equalizer bands, renders it as a smoothed path and hands
 * the recorded points to a listener when the finger lifts. Touch samples arrive through
 * onTouchEvent1. A press starts a fresh path and point list, moves extend both, and a release
 * commits the path into an offscreen bitmap, reports the points and schedules a clear 1.5 seconds
 * later through the handler. A stroke that starts inside a band's horizontal range counts as a
 * band drag and is neither drawn nor reported unless it leaves that range. onDraw paints the
 * bitmap and the live path, and draws nothing during a band drag.
 */
package com.telvitor.core.player.ui.widget.equalizer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.telvitor.core.player.ui.widget.verticalseekbar.VerticalSeekBar;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.utils.Logger;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

public class EqualizerDrawingView extends View {

	/**
	 * Minimum movement in pixels along either axis before a move extends the path; smaller moves
	 * are still recorded as points.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	/**
	 * Offscreen bitmap holding the committed stroke; it is recreated at each size change, which
	 * drops whatever was drawn on it.
	 */
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath;
	private Paint mBitmapPaint;
	private Paint mPaint;
	/**
	 * Last point the path was extended to; it becomes the control point of the next curve segment.
	 */
	private float mX, mY;
	private DrawingViewListener mDrawingListener;

	private ViewHandler mViewHandler;

	/**
	 * Runs the delayed clear on the looper of the thread that built the view; it holds the view
	 * only through a SoftReference and does nothing once the view has been collected.
	 */
	static class ViewHandler extends Handler {

		public static final int DELAY_CLEAR = 1500;
		public static final int CLEAR_VIEW = 1;

		private SoftReference<EqualizerDrawingView> eqView;

		public ViewHandler(EqualizerDrawingView view) {
			eqView = new SoftReference<EqualizerDrawingView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case CLEAR_VIEW:
					EqualizerDrawingView view = eqView.get();
					if (view != null)
						view.clearView();
					break;
			}
		}
	}

	interface DrawingViewListener {

		public void onChangeState(LinkedList<Point> points);

		public VerticalSeekBar[] getEqBandsViews();
	}


	/**
	 * Touch sample whose x is the event's x as delivered and whose y is reduced by what
	 * Utils.getViewYLocationOnScreen returns for this view; non-static, so each instance belongs
	 * to a drawing view.
	 */
	class Point {

		float x, y;

		@Override
		public String toString() {
			return x + ", " + y;
		}
	}

	public EqualizerDrawingView(Context context) {
		super(context);
		initView(context);
	}

	public EqualizerDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public EqualizerDrawingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public EqualizerDrawingView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(context);
	}

	/**
	 * Asks the parent chain to stop (true) or resume (false) intercepting touches, so a scrolling
	 * container does not take over a stroke midway.
	 */
	private void attemptClaimDrag(boolean isDrag) {
		ViewParent myParent = getParent();
		if (myParent != null) {
			myParent.requestDisallowInterceptTouchEvent(isDrag);
		}
	}

	private void initView(Context context) {
		mViewHandler = new ViewHandler(this);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(0xFFFFFF00);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(12);
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	}

	/**
	 * Records every sample but extends the path only past TOUCH_TOLERANCE, as a quadratic curve
	 * with the previous sample as control point and the midpoint as end; from (0,0) to (10,2) it
	 * adds quadTo(0,0,5,1) and moves mX,mY to (10,2).
	 */
	private void touchMove(Point point) {
		dozShapePoints.add(point);
		float dx = Math.abs(point.x - mX);
		float dy = Math.abs(point.y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mPath.quadTo(mX, mY, (point.x + mX) / 2, (point.y + mY) / 2);
			mX = point.x;
			mY = point.y;
		}
	}

	private LinkedList<Point> dozShapePoints = new LinkedList<Point>();

	/**
	 * Starts a new stroke: flags the bitmap for wiping on the next draw, empties the point list
	 * and begins the path at the touch point, which becomes the list's first entry.
	 */
	private void touchStart(Point point) {
		clearCanvas = true;
		dozShapePoints.clear();
		mPath.reset();
		mPath.moveTo(point.x, point.y);
		mX = point.x;
		mY = point.y;
		dozShapePoints.add(point);
	}

	/**
	 * Closes the path with a straight line to the last sample and burns it into the bitmap;
	 * mCanvas exists only after onSizeChanged, so this needs a laid-out view.
	 */
	private void touchUp() {
		mPath.lineTo(mX, mY);
		mCanvas.drawPath(mPath, mPaint);
		mPath.reset();
	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Drops any pending clear so the handler does not act on a detached view.
		mViewHandler.removeCallbacksAndMessages(null);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (!mBitmap.isPremultiplied()) {
				mBitmap.setPremultiplied(true);
			}
		}
		mCanvas = new Canvas(mBitmap);
	}

	private boolean clearCanvas = false;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// During a band drag nothing is drawn, not even the committed bitmap.
		if (isTouchSeekBar)
			return;
		// A pending clear wipes the bitmap and leaves this frame empty; the next invalidate draws
		// normally again.
		if (clearCanvas) {
			clearCanvas = false;
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		} else {
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			canvas.drawPath(mPath, mPaint);
		}
	}

	/**
	 * Tests only x, against the band's on-screen left edge widened by half the band's measured
	 * height on each side; for left 100 and height 40 the accepted range is 80 to 160.
	 */
	public boolean isPointInSeekBarView(VerticalSeekBar seekBar, MotionEvent event) {

		float pointX = event.getX();

		boolean result = false;

		if (seekBar != null) {
			int[] location = new int[2];
			seekBar.getLocationOnScreen(location);
			int height = seekBar.getMeasuredHeight();
			if (location[0] - height / 2 <= pointX && pointX <= location[0] + height + height / 2) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		switch (event.getAction()) {
			// A press over any band is left to the default View handling; any other press,
			// including every press when no listener is set, is consumed so later events of the
			// gesture come here.
			case MotionEvent.ACTION_DOWN:
				if (mDrawingListener != null) {
					VerticalSeekBar[] seekBars = mDrawingListener.getEqBandsViews();
					boolean isTouchInSeekeeBarRect = false;
					for (VerticalSeekBar seekBar : seekBars) {
						boolean isPointInSeekBar = isPointInSeekBarView(seekBar, event);
						if (isPointInSeekBar) {
							isTouchInSeekeeBarRect = true;
							break;
						}
					}
					if (isTouchInSeekeeBarRect) {
						result = super.onTouchEvent(event);
						break;
					}
				}
				invalidate();
				result = true;
				break;
			default:
				result = super.onTouchEvent(event);
				break;
		}
		return result;
	}


	private boolean isTouchSeekBar = false;
	private VerticalSeekBar seekBarToWhichPress;

	public void onTouchEvent1(MotionEvent event) {

		// Only the recorded point is offset; the band tests below use the raw event.
		Point point = new Point();
		point.x = event.getX();
		point.y = event.getY() - Utils.getViewYLocationOnScreen(this);

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				attemptClaimDrag(true);
				mViewHandler.removeMessages(ViewHandler.CLEAR_VIEW);
				// The stroke is started even over a band, so a drag that later leaves the band
				// continues this path.
				touchStart(point);
				if (mDrawingListener != null) {
					VerticalSeekBar[] seekBars = mDrawingListener.getEqBandsViews();
					// No break, so when band ranges overlap the last matching band wins.
					for (VerticalSeekBar seekBar : seekBars) {
						boolean isPointInSeekBar = isPointInSeekBarView(seekBar, event);
						if (isPointInSeekBar) {
							isTouchSeekBar = true;
							seekBarToWhichPress = seekBar;
						}
					}
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				attemptClaimDrag(false);
				mViewHandler.removeMessages(ViewHandler.CLEAR_VIEW);
				// The previous clear is cancelled first, so only one clear is pending and it fires
				// DELAY_CLEAR ms after the latest release.
				mViewHandler.sendMessageDelayed(mViewHandler.obtainMessage(ViewHandler.CLEAR_VIEW),
						ViewHandler.DELAY_CLEAR);

				if (mDrawingListener != null && !isTouchSeekBar) {
					// Passes this view's own list, which touchStart and clearView empty, so the
					// listener has to read it during the call.
					mDrawingListener.onChangeState(dozShapePoints);
				}
				isTouchSeekBar = false;
				seekBarToWhichPress = null;
				touchUp();
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				// Once the finger leaves the pressed band, the gesture becomes a drawing stroke
				// for the rest of its moves.
				if (isTouchSeekBar && seekBarToWhichPress != null) {
					boolean isPointInSeekBar = isPointInSeekBarView(seekBarToWhichPress, event);
					if (!isPointInSeekBar) {
						isTouchSeekBar = false;
						seekBarToWhichPress = null;
					}
				}
				if (!isTouchSeekBar) {
					touchMove(point);
					invalidate();
				}
				break;
		}

		if (Logger.DEBUG) {
			Logger.d(EqualizerView.TAG, "point: " + point);
		}
	}


	/**
	 * Wipes the bitmap on the next draw and drops the live path and points; the handler calls this
	 * after a release.
	 */
	public void clearView() {
		clearCanvas = true;
		mPath.reset();
		dozShapePoints.clear();
		invalidate();
	}

	public void setDrawingListener(DrawingViewListener listener) {
		mDrawingListener = listener;
	}
}
