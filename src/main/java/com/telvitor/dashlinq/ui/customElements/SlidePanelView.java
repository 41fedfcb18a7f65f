/*
 * Switches a screen between two modes that follow a sliding panel's state: in COLLAPSED the slide
 * panel layout is shown and the player toolbar hidden, and in EXPANDED the reverse. The
 * constructor looks up both views and titles the toolbar with the current plugin name from the
 * stream service. It then posts the InitSlidePanelWithAnimation runnable to the main looper, so
 * the visibility change happens on the UI thread after construction. setSlidePanelType stores a
 * new state and reposts the same runnable, which reads mPanelState only when it runs, so the
 * latest stored state is the one applied.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.activity.BaseFragmentActivity;
import com.telvitor.utils.Utils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

public final class SlidePanelView {

    /**
     * Bound to the main looper, because the runnable changes views and must run on the UI thread
     * whichever thread calls setSlidePanelType.
     */
    private Handler mHandler = null;
    private InitSlidePanelWithAnimation mInitSlidePanelWithAnimation = null;
    /**
     * When true, the runnable attaches fade animations before it switches visibility; when false,
     * the switch is immediate.
     */
    private boolean mIsAnimation = false;
    private RelativeLayout mRootLayout = null;
    private Toolbar mPlayerToolbar = null;
    /**
     * Shared with the runnable, which reads it at run time rather than capturing a value when it
     * is posted.
     */
    private PanelState mPanelState;

    public SlidePanelView(BaseFragmentActivity activity, PanelState panelState) {
        mHandler = new Handler(Looper.getMainLooper());
        mInitSlidePanelWithAnimation = new InitSlidePanelWithAnimation();

        mRootLayout = (RelativeLayout) activity.findViewById(R.id.slide_panel_layout);
        mPlayerToolbar = (Toolbar) activity.findViewById(R.id.playerToolBar);

        final String pluginName = getPluginName();
        if (pluginName != null) {
            if (mPlayerToolbar != null) {
                // Landscape gets a transparent toolbar background and portrait gets the regular
                // toolbar color.
                int colorToolBar = ContextCompat.getColor(activity,
                                                          Utils.isLandscape(activity) ? R.color.transparent
                                                                                      : R.color.tool_bar_background);
                mPlayerToolbar.setBackgroundColor(colorToolBar);

                TextView tvPlayer = (TextView) mPlayerToolbar.findViewById(R.id.title);
                tvPlayer.setText(pluginName);
            }
        }

        mPanelState = panelState;
        mIsAnimation = false;
        // Removing any pending copy before posting keeps at most one queued run of this runnable.
        mHandler.removeCallbacks(mInitSlidePanelWithAnimation);
        mHandler.post(mInitSlidePanelWithAnimation);

        // The floating pause button is visible only in the collapsed state.
        int value = panelState == PanelState.COLLAPSED ? View.VISIBLE : View.INVISIBLE;
        activity.mFloatingPauseActionButton.setVisibility(value, false);

        // When expanded, the player toolbar becomes the support action bar and the options menu is
        // rebuilt for it.
        if (panelState == PanelState.EXPANDED) {
            activity.setToolbarIntoSupportActionBar(getPlayerToolbar());
            activity.invalidateOptionsMenu();
        }
    }

    @Nullable
    private static String getPluginName() {
        String pluginName = null;
        try {
            pluginName = StreamServiceConnection.getService().getCurrentPluginName();
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
        }
        return pluginName;
    }

    public Toolbar getPlayerToolbar() {
        return mPlayerToolbar;
    }

    public void setSlidePanelType(PanelState panelState) {
        // Setting the same state again is ignored, so nothing is reposted.
        if (mPanelState != panelState) {
            mPanelState = panelState;
            mHandler.removeCallbacks(mInitSlidePanelWithAnimation);
            mHandler.post(mInitSlidePanelWithAnimation);
        }
    }

    private class InitSlidePanelWithAnimation implements Runnable {

        private static final int ANIMATION_DURATION = 220;

        private Animation getVisibleAnimation() {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.f, 1.f);
            alphaAnimation.setDuration(ANIMATION_DURATION);
            return alphaAnimation;
        }

        private Animation getInVisibleAnimation() {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.f, 0.f);
            // Hiding fades over twice the showing duration: 440 ms against 220 ms.
            alphaAnimation.setDuration(ANIMATION_DURATION * 2);
            return alphaAnimation;
        }

        @Override
        public void run() {
            // Any state other than COLLAPSED or EXPANDED leaves both views as they are.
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
