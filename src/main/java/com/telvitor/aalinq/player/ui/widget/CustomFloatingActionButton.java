/*
 * Combines a floating action button and a circular progress bar, both inflated from one layout
 * into this RelativeLayout, and presents them as a single widget. Image, click listener and
 * progress calls are passed on to the inner views, so callers reach a child directly only through
 * getCircleProgressBar. The two-argument setVisibility can add an alpha fade, but only when the
 * visibility actually changes.
 */
package com.telvitor.aalinq.player.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.telvitor.core.player.ui.widget.CircleProgressBar;
import com.telvitor.dashlinq.R;

public class CustomFloatingActionButton extends RelativeLayout {
    public static final int ANIMATION_DURATION = 450;

    private FloatingActionButton mFloatingPauseActionButton = null;
    private CircleProgressBar mCircleProgressBar = null;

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

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initView();
    }

    private void initView() {
        // Every constructor ends here. The inner views exist only after this inflation, so the
        // forwarding methods depend on it having run.
        inflate(getContext(), R.layout.custom_floating_action_button_layout, this);

        mFloatingPauseActionButton = (FloatingActionButton) findViewById(R.id.fabPauseButton);
        mCircleProgressBar = (CircleProgressBar) findViewById(R.id.custom_progressPlaying);
    }

    public CircleProgressBar getCircleProgressBar() {
        return mCircleProgressBar;
    }

    public void setImageResource(int resId) {
        mFloatingPauseActionButton.setImageResource(resId);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mFloatingPauseActionButton.setOnClickListener(listener);
    }

    public void setProgress(int progress) {
        mCircleProgressBar.setProgress(progress);
    }

    public void setVisibility(final int visibility, boolean isAnimation) {
        // When the view already has the requested visibility, nothing is changed or animated, so
        // repeated calls do not restart the fade.
        if (getVisibility() != visibility) {
            if (isAnimation) {
                Animation animation;
                if (visibility == View.VISIBLE) {
                    animation = new AlphaAnimation(0.f, 1.f);

                    animation.setDuration(ANIMATION_DURATION);
                } else {
                    animation = new AlphaAnimation(1.f, 0.f);
                }

                setAnimation(animation);
            }

            setVisibility(visibility);
        }
    }
}
