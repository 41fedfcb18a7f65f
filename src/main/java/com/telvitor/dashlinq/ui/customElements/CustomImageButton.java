/*
 * An image button that keeps a checked flag toggled by touch, tints its drawable while pressed or
 * checked, and sends repeat callbacks while held. The view registers itself as its own click
 * listener, so onClick calls both the listener given to setOnClickListener and the IState
 * listener; the IState listener receives the current checked flag. A long press starts mRepeater,
 * which calls RepeatListener.onRepeat every mInterval ms while the button stays pressed.
 * Releasing, by touch or by the centre or enter key, sends one final call with a repeat count of
 * -1.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import androidx.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.telvitor.dashlinq.R;

public class CustomImageButton extends ImageButton implements View.OnClickListener {
	private boolean mIsChecked = false;
	private View.OnClickListener mClickListener = null;
	private IState mStateListener = null;
	private int mColorSelected = 0;
	private int mColorFilterChecked = 0;
	private boolean mIsChangeColor = false;
	private boolean isOutRectTouch = false;
	private RepeatListener mListener;
	private long mInterval = 500;
	private int mRepeatCount;
	private long mStartTime;

	public CustomImageButton(Context context) {
		super(context);

		initView();
	}

	public CustomImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	public CustomImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initView();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		initView();
	}

	/**
	 * Duration is measured from the long press. The count starts at 0 and rises by one per repeat;
	 * a release call reports -1 without advancing it.
	 */
	private void doRepeat(boolean release) {
		long currentTime = SystemClock.elapsedRealtime();
		if(mListener != null) {
			mListener.onRepeat(this, currentTime - mStartTime, release ? -1 : mRepeatCount++);
		}
	}

	private void initView() {
		// Calls super so the view itself becomes the real click listener. The overridden
		// setOnClickListener only stores the caller's listener, which onClick then forwards to.
		super.setOnClickListener(this);
		mColorSelected = getResources().getColor(R.color.button_pressed);
		mColorFilterChecked = getResources().getColor(R.color.button_pressed);

		if (mIsChangeColor) {
			setColorStyle();
		}

		setFocusable(true);
		setLongClickable(true);
	}

	private void setColorStyle() {
		if (mIsChecked) {
			getDrawable().setColorFilter(mColorFilterChecked, PorterDuff.Mode.MULTIPLY);
		} else {
			getDrawable().setColorFilter(null);
		}
	}

	@Override
	public void onClick(View v) {
		if (mClickListener != null) {
			mClickListener.onClick(v);
		}

		if (mStateListener != null) {
			mStateListener.onChangeState(mIsChecked);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// The key still goes to super, which tracks the pressed state and long-press
			// detection, but the result is replaced with true so the event counts as handled.
			super.onKeyDown(keyCode, event);
			return true;
        default:
            return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			removeCallbacks(mRepeater);
			if(mStartTime != 0) { // If mStartTime == 0 then this is short click
				doRepeat(true);
			    mStartTime = 0;
			}

		default:
			break;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		int eventAction = event.getActionMasked();

		Rect imageRect = new Rect();
		getGlobalVisibleRect(imageRect);

		// A gesture that starts inside the view toggles the checked flag on ACTION_DOWN. The first
		// event that falls outside the visible rectangle toggles it back once; isOutRectTouch
		// stops further toggles until the next ACTION_DOWN inside.
		if (imageRect.contains((int) event.getRawX(), (int) event.getRawY())) {
			if (eventAction == MotionEvent.ACTION_DOWN) {
				isOutRectTouch = false;
				mIsChecked = !mIsChecked;

				if (mIsChangeColor) {
					setColorStyle();
				} else {
					// Without colour mode, the tint only marks the press and is removed again on
					// ACTION_UP below.
					getDrawable().setColorFilter(mColorSelected, PorterDuff.Mode.MULTIPLY);
				}
			} else if (eventAction == MotionEvent.ACTION_UP && mIsChangeColor) {
				setColorStyle();
			}
		} else {
			if (!isOutRectTouch) {
				mIsChecked = !mIsChecked;

				if (mIsChangeColor) {
					setColorStyle();
				} else {
					getDrawable().setColorFilter(null);
				}

				isOutRectTouch = true;
			}
		}

		if (!mIsChangeColor && eventAction == MotionEvent.ACTION_UP) {
			getDrawable().setColorFilter(null);
		}

		if(event.getAction() == MotionEvent.ACTION_UP) {
			removeCallbacks(mRepeater);
			if(mStartTime != 0) { // If mStartTime == 0 then this is short click
				doRepeat(true);
			    mStartTime = 0;
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public boolean performLongClick() {
		// A non-zero mStartTime records that a long press happened. The key-up and touch-up
		// handlers use it to send the release call.
		mStartTime = SystemClock.elapsedRealtime();
		mRepeatCount = 0;
		post(mRepeater);
		// Super is not called, so any OnLongClickListener set on the view does not run.
		return true;
	}

	public void setChangeColorFilter(boolean isChangeColor) {
		mIsChangeColor = isChangeColor;
	}

	/**
	 * Tint used while pressed, when the checked colour mode is off.
	 */
	public void setColorSelected(int color) {
		mColorSelected = color;
	}

	public void setChecked(boolean isChecked) {
		mIsChecked = isChecked;

		if (mIsChangeColor) {
			setColorStyle();
		}
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		mClickListener = l;
	}

	public void setRepeatListener(RepeatListener l, long interval) {
		mListener = l;
		mInterval = interval;
	}

	@Override
	public void setSelected(boolean selected) {
		setChecked(selected);
	}

	public void setStateListener(IState aListener) {
		mStateListener = aListener;
	}

	/**
	 * Runs once straight after a long press, then reposts itself every mInterval ms while
	 * isPressed() holds. For example, with the default 500 ms, holding for 1.2 s after the long
	 * press gives counts 0, 1 and 2, followed by -1 on release.
	 */
	private Runnable mRepeater = new Runnable() {

		@Override
		public void run() {
			doRepeat(false);
			if(isPressed()) {
				postDelayed(this, mInterval);
			}
		}
	};

	public interface IState {
		/**
		 * Триггерится в onClick(View v);
		 * 
		 * @param isChecked
		 */
		void onChangeState(boolean isChecked);
	}

	public interface RepeatListener {
		void onRepeat(View view, long duration, int repeatCount);
	}
}
