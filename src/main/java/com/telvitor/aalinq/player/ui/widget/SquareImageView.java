/*
 * An image view that is always square, with its side taken from the height that normal measurement
 * produces.
 */
package com.telvitor.aalinq.player.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
	public SquareImageView(Context context) {
		super(context);
	}
	
	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent measurement must run first because getMeasuredHeight is only valid after it.
		// The width it computed is then thrown away, so 120 by 80 becomes 80 by 80.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width follows the measured height
		int height = getMeasuredHeight();
		setMeasuredDimension(height, height);
	}
}
