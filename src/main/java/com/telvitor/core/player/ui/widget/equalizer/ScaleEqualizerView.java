/*
 * Draws a vertical scale of 25 evenly spaced tick marks: five long ticks with five short ones
 * between each neighbouring pair. Each tick is a coloured bar centred in its own weight-1 wrapper,
 * so the ticks share the view's height equally whatever its size.
 */
package com.telvitor.core.player.ui.widget.equalizer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.telvitor.core.R;

public class ScaleEqualizerView extends LinearLayout {

	public ScaleEqualizerView(Context context) {
		super(context);
		initView(context);
	}

	public ScaleEqualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ScaleEqualizerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ScaleEqualizerView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		// Four groups of five short ticks follow the first four long ticks and none follows the
		// last, giving 5 + 20 = 25 rows.
		for (int i = 1; i <= 5; i++) {
			addView(getView(context, R.dimen.scale_equalizer_item_big_width, Gravity.CENTER_VERTICAL));
			if (i != 5) {
				for (int i2 = 1; i2 <= 5; i2++) {
					addView(getView(context, R.dimen.scale_equalizer_item_small_width,
							Gravity.CENTER_VERTICAL));
				}
			}
		}
	}

	/**
	 * width is a dimension resource id, not pixels; it is resolved here along with the shared tick
	 * height.
	 */
	private View getView(Context context, int width, int gravity) {
		LinearLayout linearLayout = new LinearLayout(context);
		// MATCH_PARENT height with weight 1 gives every wrapper an equal share of the column.
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1f));
		View view = new View(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				context.getResources().getDimensionPixelSize(width),
				context.getResources().getDimensionPixelSize(
						R.dimen.scale_equalizer_item_height));
		params.gravity = gravity;
		view.setLayoutParams(params);
		view.setBackgroundColor(context.getResources().getColor(R.color.scale_equalizer_item));
		linearLayout.addView(view);
		return linearLayout;
	}
}
