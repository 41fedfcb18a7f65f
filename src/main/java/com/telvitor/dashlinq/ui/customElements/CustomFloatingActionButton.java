/*
 * Combines a FloatingActionButton and a CircleProgressBar into one control by inflating them
 * together into this RelativeLayout. Every constructor runs initView, so both inner views are
 * looked up before any other method can be called. After that, icon changes and click listeners go
 * to the inner button, and progress updates go to the progress bar. setVisibility(int, boolean)
 * can also fade the whole group in or out.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.telvitor.dashlinq.R;

public class CustomFloatingActionButton extends RelativeLayout {

    /**
     * Length of the fade-in in milliseconds. The fade-out gets no explicit duration.
     */
    public static final int ANIMATION_DURATION = 450;

    private FloatingActionButton mFloatingPauseActionButton;
    private CircleProgressBar mCircleProgressBar;

    public CustomFloatingActionButton(Context context) {
        super(context);
        initView();
    }

    public CustomFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CustomFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(21)
    public CustomFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Inflating with this as the root attaches the layout's children directly to this view, so the
     * two findViewById calls find the views that were just inflated.
     */
    private void initView() {
        inflate(getContext(), R.layout.custom_floating_action_button_layout, this);

        mFloatingPauseActionButton = (FloatingActionButton) findViewById(R.id.fabPauseButton);
        mCircleProgressBar = (CircleProgressBar) findViewById(R.id.custom_progressPlaying);
    }

    public CircleProgressBar getCircleProgressBar() {
        return mCircleProgressBar;
    }

    public void setImageResource(int srcResId) {
        mFloatingPauseActionButton.setImageResource(srcResId);
    }

    /**
     * The listener is registered on the inner button, not on this layout, so the button is what
     * detects the clicks.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mFloatingPauseActionButton.setOnClickListener(l);
    }

    /**
     * The range is applied before the value, so the value is set against the new maximum. The
     * value is a long while the range is an int.
     */
    public void setProgress(long value, int range) {
        mCircleProgressBar.setMax(range);
        mCircleProgressBar.setProgress(value);
    }

    /**
     * Does nothing when the visibility already matches. With animated set, the fade is attached
     * through setAnimation before the visibility changes. Without it, the change happens at once.
     */
    public void setVisibility(int visibility, boolean animated) {
        if (getVisibility() != visibility) {
            if (animated) {
                Animation animation;
                if (visibility == View.VISIBLE) {
                    animation = new AlphaAnimation(0f, 1f);
                    animation.setDuration(ANIMATION_DURATION);
                } else {
                    animation = new AlphaAnimation(1f, 0f);
                }
                setAnimation(animation);
            }
            setVisibility(visibility);
        }
    }
}
