/*
 * Keeps a player panel's header in step with a SlidingUpPanelLayout state. When the panel is
 * collapsed, the slide panel layout is shown and the player toolbar is hidden; when it is
 * expanded, the reverse happens. The constructor looks the views up in the given activity, sets
 * the toolbar's title and colour, and applies the starting state; later changes arrive through
 * setSlidePanelType. The InitSlidePanelWithAnimation runnable does the actual visibility switch.
 * It is posted to the main looper, so it runs on the UI thread after the current work finishes.
 */
package com.telvitor.aalinq.player.ui.widget;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitor.aalinq.player.ui.activity.BaseFragmentActivity;
import com.telvitor.core.player.App;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.dashlinq.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class SlidePanelView {
    private Handler mHandler = null;
    private InitSlidePanelWithAnimation mInitSlidePanelWithAnimation = null;
    private boolean mIsAnimation = false;
    private SlidingUpPanelLayout.PanelState mPanelState;
    private RelativeLayout mRootLayout = null;
    private SlidingUpPanelLayout mSlidingUpPanelLayout = null;
    private Toolbar mPlayerToolbar = null;


    public SlidePanelView(final BaseFragmentActivity activity, SlidingUpPanelLayout.PanelState state) {
        mHandler = new Handler(Looper.getMainLooper());
        mInitSlidePanelWithAnimation = new InitSlidePanelWithAnimation();

        mSlidingUpPanelLayout = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        mRootLayout = (RelativeLayout) activity.findViewById(R.id.slide_panel_layout);
        mPlayerToolbar = (Toolbar) activity.findViewById(R.id.playerToolBar);

        String playerName = App.getPlayerManager().getName();
        // Title and background are set only when both the toolbar and a player name exist;
        // otherwise the toolbar keeps its layout defaults.
        if (mPlayerToolbar != null && playerName != null) {
            int backgroundColor;

            if (Utils.isLandscape(activity)) {
                backgroundColor = R.color.transparent;
            } else {
                backgroundColor = R.color.tool_bar_background;
            }

            mPlayerToolbar.setBackgroundColor(activity.getResources().getColor(backgroundColor));
            TextView title = (TextView) mPlayerToolbar.findViewById(com.telvitor.utils.R.id.title);
            title.setText(playerName);
        }


        mPanelState = state;
        mIsAnimation = false;
        // Removing before posting leaves at most one pending run, so the runnable applies only the
        // latest mPanelState.
        mHandler.removeCallbacks(mInitSlidePanelWithAnimation);
        mHandler.post(mInitSlidePanelWithAnimation);

        // The floating pause button is shown, without animation, only for COLLAPSED. EXPANDED and
        // every other state make it INVISIBLE, so it keeps its layout space.
        int visibility = (state == SlidingUpPanelLayout.PanelState.COLLAPSED) ? View.VISIBLE : View.INVISIBLE;

        activity.mFloatingPauseActionButton.setVisibility(visibility, false);

        // Only the expanded state installs the player toolbar as the support action bar and asks
        // for the options menu to be rebuilt.
        if (state == SlidingUpPanelLayout.PanelState.EXPANDED) {
            activity.setToolbarIntoSupportActionBar(getPlayerToolbar());
            activity.invalidateOptionsMenu();
        }
    }

    public Toolbar getPlayerToolbar() {
        return mPlayerToolbar;
    }

    public void setSlidePanelType(SlidingUpPanelLayout.PanelState state) {
        // Repeating the current state is ignored, so nothing is posted again.
        if (mPanelState != state) {
            mPanelState = state;
            mHandler.removeCallbacks(mInitSlidePanelWithAnimation);
            mHandler.post(mInitSlidePanelWithAnimation);
        }
    }

    /**
     * Applies mPanelState to the root layout and the toolbar. Fade animations are attached only
     * while mIsAnimation is true.
     */
    public class InitSlidePanelWithAnimation implements Runnable {
        private static final int ANIMATION_DURATION = 220;

        private Animation getInVisibleAnimation() {
            Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);

            // Fading out takes twice as long as fading in: 440 ms against 220 ms.
            alphaAnimation.setDuration(ANIMATION_DURATION * 2);

            return alphaAnimation;
        }

        private Animation getVisibleAnimation() {
            Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);

            alphaAnimation.setDuration(ANIMATION_DURATION);

            return alphaAnimation;
        }

        @Override
        public void run() {
            // States other than COLLAPSED and EXPANDED match no case and leave both views as they
            // are.
            switch (mPanelState) {
                case COLLAPSED:
                    if (mIsAnimation) {
                        mRootLayout.setAnimation(getVisibleAnimation());
                        mPlayerToolbar.setAnimation(getInVisibleAnimation());
                    }

                    mRootLayout.setVisibility(View.VISIBLE);
                    mPlayerToolbar.setVisibility(View.INVISIBLE);
                    break;
                case EXPANDED:
                    if (mIsAnimation) {
                        mRootLayout.setAnimation(getInVisibleAnimation());
                        mPlayerToolbar.setAnimation(getVisibleAnimation());
                    }

                    mRootLayout.setVisibility(View.INVISIBLE);
                    mPlayerToolbar.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
