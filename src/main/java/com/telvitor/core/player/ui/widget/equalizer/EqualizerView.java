/*
 * Hosts the stroke-drawing layer and five vertical band seek bars inflated from one layout, and
 * turns either kind of input into band values for a BandsChangeListener. A drawn stroke arrives
 * through onChangeState, which samples the stroke's y at each band's horizontal centre, moves the
 * band there and reports all five values at once. A direct drag on one band is reported per band
 * through onProgressChanged, and while such a drag is tracked, events passed to onTouchEvent1 do
 * not reach the drawing layer. onInterceptTouchEvent takes over a gesture that starts on a band
 * once it slides off that band.
 */
package com.telvitor.core.player.ui.widget.equalizer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.telvitor.core.R;
import com.telvitor.core.player.ui.widget.verticalseekbar.VerticalSeekBar;
import com.telvitor.utils.Logger;

import java.util.LinkedList;

public class EqualizerView extends RelativeLayout implements SeekBar.OnSeekBarChangeListener, EqualizerDrawingView.DrawingViewListener {

	public static final String TAG = EqualizerView.class.getSimpleName();

	private EqualizerDrawingView mDrawingView;
	private VerticalSeekBar[] mEqBands;
	private BandsChangeListener mBandsChangeListener;

	public interface BandsChangeListener {

		void onBandsProgressChanged(float[] values);

		void onBandsProgressChanged(int band, float value);
	}

	public EqualizerView(Context context) {
		super(context);
		init();
	}

	public EqualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EqualizerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public EqualizerView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.equalizer_view, this);

		mDrawingView = (EqualizerDrawingView) findViewById(R.id.equalizerDrawingView);
		mDrawingView.setDrawingListener(this);

		// Index order here is the band order used by getBandIndex and by the values array sent to
		// the listener.
		mEqBands = new VerticalSeekBar[5];
		mEqBands[0] = (VerticalSeekBar) findViewById(R.id.band0);
		mEqBands[1] = (VerticalSeekBar) findViewById(R.id.band1);
		mEqBands[2] = (VerticalSeekBar) findViewById(R.id.band2);
		mEqBands[3] = (VerticalSeekBar) findViewById(R.id.band3);
		mEqBands[4] = (VerticalSeekBar) findViewById(R.id.band4);
		for (VerticalSeekBar band : mEqBands)
			band.setOnSeekBarChangeListener(this);
	}

	private boolean isTouchSeekBar = false;
	private VerticalSeekBar seekBarToWhichPress;

	/**
	 * On press it records which band, if any, is under the finger; the loop does not break, so the
	 * last match wins.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		boolean isInterceptChildTouch = false;

		final int action = MotionEventCompat.getActionMasked(ev);
		switch (action) {
			case MotionEvent.ACTION_DOWN:

				isTouchSeekBar = false;
				seekBarToWhichPress = null;

				// Check whether our touch point is anywhere on the seekbars
				for (VerticalSeekBar seekBar : mEqBands) {
					boolean isItSeekedBar = isPointInSeekBarView(seekBar, ev);
					if (isItSeekedBar) {
						isTouchSeekBar = true;
						seekBarToWhichPress = seekBar;
					}
				}

				break;

			case MotionEvent.ACTION_MOVE:

				// Intercept only when the touch leaves the pressed seekbar
				if (isTouchSeekBar) {
					if (seekBarToWhichPress != null) {
						boolean isPointInSeekBar = isPointInSeekBarView(seekBarToWhichPress, ev);
						if (!isPointInSeekBar) {
							isTouchSeekBar = false;
							seekBarToWhichPress = null;
							isInterceptChildTouch = true;
						}
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				isTouchSeekBar = false;
				seekBarToWhichPress = null;
				break;
		}

		// True only on the move that leaves the pressed band; the framework then sends the band a
		// cancel and routes the rest of the gesture to this layout.
		return isInterceptChildTouch;

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Forwards raw events to the drawing layer unless a band drag is being tracked.
	 */
	public void onTouchEvent1(MotionEvent event) {
		if (!mIsTouch) {
			mDrawingView.onTouchEvent1(event);
		}
	}

	/**
	 * Narrower test than the drawing view's: x must lie between the band's on-screen left edge and
	 * that edge plus its measured height, with no margin; for left 100 and height 40 that is 100
	 * to 140.
	 */
	public boolean isPointInSeekBarView(VerticalSeekBar seekBar, MotionEvent event) {

		float pointX = event.getX();

		boolean result = false;


		if (seekBar != null) {
			int[] location = new int[2];
			seekBar.getLocationOnScreen(location);
			int height = seekBar.getMeasuredHeight();
			if (location[0] <= pointX && pointX <= location[0] + height) {
				result = true;
			}
		}
		return result;
	}


	@Override
	public void onChangeState(LinkedList<EqualizerDrawingView.Point> dozShapePoints) {
		for (VerticalSeekBar seekBar : mEqBands) {
			int[] location = new int[2];
			seekBar.getLocationOnScreen(location);
			// Half the measured height, added to the on-screen left, gives the x at which the
			// stroke is sampled for this band.
			int heightCenter = (int) ((float) seekBar.getMeasuredHeight() / 2f);
			// Once a segment has crossed the band's line, segments that only end near it no
			// longer overwrite its value.
			boolean crossed = false;
			// Walks consecutive point pairs, so a list of fewer than two points changes nothing.
			for (int i = 0; i < dozShapePoints.size() - 1; i++) {
				EqualizerDrawingView.Point start = dozShapePoints.get(i);
				EqualizerDrawingView.Point end = dozShapePoints.get(i + 1);
				try {
					int yCoord = getYOnViewByLine(start, end, seekBar,
							location[0] + heightCenter);
					// A segment spans the band when its truncated left x is at or before the
					// sample x and its right x is at or after it.
					boolean crosses = (int) Math.min(start.x, end.x) <= location[0] + heightCenter
							&& location[0] + heightCenter <= Math.max(start.x, end.x);
					if (crosses || !crossed) {
						seekBar.setValueByYCoordinate(yCoord);
					}
					crossed |= crosses;
				} catch (Exception e) {
					// this segment does not cross the band, nothing to change
				}
			}
		}

		// Values are read back after every band has moved, so the listener gets one array in band
		// order.
		float[] values = new float[mEqBands.length];
		for (int i = 0; i < mEqBands.length; i++) {
			values[i] = mEqBands[i].getValue();
		}

		if (mBandsChangeListener != null) {
			mBandsChangeListener.onBandsProgressChanged(values);
		}
	}

	@Override
	public VerticalSeekBar[] getEqBandsViews() {
		return mEqBands;
	}

	/**
	 * yDraw holds an x position: the method steps whole x values from a.x to b.x, adding the slope
	 * to y at each step, and returns the rounded y when x equals yDraw. For a=(10,50), b=(20,70)
	 * and yDraw 15 the slope is 2, y reaches 60 after five steps and 60 is returned.
	 */
	public int getYOnViewByLine(EqualizerDrawingView.Point start, EqualizerDrawingView.Point end,
			VerticalSeekBar seekBar, int yDraw) throws Exception {
		if (start == null || end == null) {
			throw new Exception("arguments is null");
		}
		// Orders the ends so the walk runs left to right.
		EqualizerDrawingView.Point a = start, b = end;
		if (a.x > b.x) {
			a = end;
			b = start;
		}
		int result = 0;

		float xDiff = b.x - a.x;
		float yDiff = b.y - a.y;
		// A vertical segment gets slope 0, so y stays at the left end's y.
		float k = xDiff == 0 ? 0 : yDiff / xDiff;

		float xBig = a.x;
		float yBig = a.y;

		int xBigInt = 0;

		for (int x = (int) a.x; x <= b.x; x++) {
			if (x == yDraw) {
				result = Math.round(yBig);
				return result;
			}
			yBig = yBig + k;
			xBigInt = x;
		}

		// With no exact hit, a near miss is accepted: first the last x walked, then the left end,
		// must lie between yDraw minus half the band height and yDraw plus the full height;
		// otherwise the exception tells the caller to skip this segment.
		boolean isNotFind = false;
		int viewHeight = seekBar.getMeasuredHeight();
		int centerY = yDraw - (int) ((float) viewHeight / 2f);
		if (xBigInt >= centerY && xBigInt <= yDraw + viewHeight) {
			result = Math.round(yBig);
		} else if ((int) a.x >= centerY && (int) a.x <= yDraw + viewHeight) {
			result = Math.round(a.y);
		} else {
			isNotFind = true;
		}

		if (isNotFind) {
			throw new Exception("not result");
		} else {
			return result;
		}
	}

	public void setEqBandsValue(int band, float value) {
		mEqBands[band].setValue(value);
	}

	public void setBandsChangeListener(BandsChangeListener listener) {
		mBandsChangeListener = listener;
	}

	private boolean mIsTouch = false;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Per-band reports go out only between onStartTrackingTouch and onStopTrackingTouch, so
		// value changes made outside a user drag are not reported from here.
		if (mIsTouch) {
			final VerticalSeekBar seekBars = (VerticalSeekBar) seekBar;
			final int bandIndex = getBandIndex(seekBars);
			final float mbValue = seekBars.getValue();

			if (Logger.DEBUG) {
				Logger.d(TAG, "ProgressChanged band" + bandIndex + " value= " + mbValue);
			}
			if (mBandsChangeListener != null) {
				mBandsChangeListener.onBandsProgressChanged(bandIndex, mbValue);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mIsTouch = true;
		if (Logger.DEBUG) {
			final VerticalSeekBar seekBars = (VerticalSeekBar) seekBar;
			final int bandIndex = getBandIndex(seekBars);
			final float mbValue = seekBars.getValue();
			Logger.d(TAG, "StartTrackingTouch band" + bandIndex + " value= " + mbValue);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mIsTouch = false;
		if (Logger.DEBUG) {
			final VerticalSeekBar seekBars = (VerticalSeekBar) seekBar;
			final int bandIndex = getBandIndex(seekBars);
			final float mbValue = seekBars.getValue();
			Logger.d(TAG, "StopTrackingTouch band" + bandIndex + " value= " + mbValue);
		}
	}

	/**
	 * Matches by view id; a seek bar whose id matches no band throws IllegalArgumentException.
	 */
	private int getBandIndex(VerticalSeekBar seekBar) {
		for (int i = 0; i < mEqBands.length; ++i)
			if (seekBar.getId() == mEqBands[i].getId())
				return i;
		throw new IllegalArgumentException("getBandIndex");
	}
}
