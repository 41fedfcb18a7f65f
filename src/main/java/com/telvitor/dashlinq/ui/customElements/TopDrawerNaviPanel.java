/*
 * A top drawer holding three buttons: home, navigation and voice. init keeps the activity in a
 * SoftReference and inflates the layout, and button setup is posted to run later. In landscape the
 * voice button goes first and home third, in portrait the reverse, and navigation always sits in
 * the middle. The navigation button starts as not enabled and is rebuilt whenever the
 * NAVIGATION_ENABLED broadcast arrives. onResume registers that receiver and onPause unregisters
 * it, so the two calls must come in pairs. Every button click ends by posting a collapse of the
 * activity's top drawer layout.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.speechtotext.SelectActionDialog;
import com.telvitor.dashlinq.ui.activity.BaseStatusBarAppCompatActivity;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.navi.NavigationUtil;
import com.telvitor.utils.Utils;
import com.telvitor.vline.navbar.NavigationBar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.SoftReference;

public class TopDrawerNaviPanel extends FrameLayout {

    /**
     * A soft reference lets the activity be collected while this panel still exists, so every use
     * checks get() for null.
     */
    private SoftReference<Activity> mSoftRefActivity;

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the navigation action is handled; the enabled flag defaults to false and the
            // package extra is null when it is absent.
            switch (action) {
                case "com.telvitor.dashlinq.NAVIGATION_ENABLED":
                    final Boolean enabled = intent.getBooleanExtra("enabled",
                                                                   false);
                    final String currentNaviApp = intent.getStringExtra(
                            "navigation.app.pkg");
                    // Rebuilds the middle button in place, replacing its icon, intent and click
                    // listener.
                    View naviButton = findViewById(R.id.secondButtonLayout);
                    initNaviButton(naviButton, enabled, currentNaviApp);
                    break;
            }
        }
    };

    public TopDrawerNaviPanel(Context context) {
        super(context);
    }

    public TopDrawerNaviPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopDrawerNaviPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing if the activity is gone, is not a BaseStatusBarAppCompatActivity, or has no top
     * drawer layout; otherwise the collapse is posted to that layout rather than applied inline.
     */
    private void closeTopDrawerPanel() {
        Activity activity = mSoftRefActivity.get();
        if (activity != null && activity instanceof BaseStatusBarAppCompatActivity) {
            BaseStatusBarAppCompatActivity baseStatusBarAppCompatActivity =
                    (BaseStatusBarAppCompatActivity) activity;

            SlidingUpPanelLayout topDrawerLayout = baseStatusBarAppCompatActivity.getTopDrawerLayout();

            if (topDrawerLayout != null) {
                topDrawerLayout.post(new SlidingPaneCollapsedRunnable(topDrawerLayout));
            }
        }
    }

    private void initHomeButton(final View camButton) {
        ImageView icon = (ImageView) camButton.findViewById(R.id.icon);
        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.home));
        camButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = mSoftRefActivity.get();
                if (activity != null) {
                    // Starts the launcher through SplashActivity and finishes this activity; the
                    // drawer collapse is still requested even when the activity was collected.
                    SplashActivity.startLauncher(activity);
                    activity.finish();
                }
                closeTopDrawerPanel();
            }
        });
    }

    private void initNaviButton(final View voiceButton, boolean enabled, String currentNaviApp) {
        int color;
        final Drawable icon;
        final Intent naviIntent;
        ImageView imageView = (ImageView) voiceButton.findViewById(R.id.icon);
        final Activity activity = mSoftRefActivity.get();
        // Under Config.isVLine the icon is fixed, and the intent targets the reported navigation
        // package when enabled or the default app from NavigationUtil when not. The other branch
        // targets the maps package and also sets the scale type and background color.
        if (Config.isVLine()) {
            icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_nav_arrow_135dp);
            if (activity != null) {
                if (enabled) {
                    // getLaunchIntentForPackage returns null for a package with no launchable
                    // activity, which leaves the button without an intent.
                    naviIntent =
                            activity.getPackageManager().getLaunchIntentForPackage(currentNaviApp);
                } else {
                    naviIntent = NavigationUtil.getIntentForStartDefaultApp(getContext());
                }
                if (naviIntent != null) {
                    // NEW_TASK starts the navigation app in its own task.
                    naviIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            } else {
                naviIntent = null;
            }
        } else {
            // Enabled launches the maps app directly, with a green background and a centered icon.
            // Not enabled uses a navigation URI pinned to the maps package, with the
            // driving-shortcut icon on a transparent background.
            if (enabled) {
                if (activity != null) {
                    naviIntent = activity.getPackageManager()
                            .getLaunchIntentForPackage("com.google.android.apps.maps");
                } else {
                    naviIntent = null;
                }
                icon = ContextCompat.getDrawable(getContext(), R.drawable.navi_icon1);
                color = ContextCompat.getColor(getContext(),
                                               R.color.top_drawer_item_green_background);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                if (activity != null) {
                    Intent mapsIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                                   Uri.parse("google.navigation:/?free=1&mode=d&entry=fnls"));
                    mapsIntent.setPackage("com.google.android.apps.maps");

                    if (mapsIntent.resolveActivity(activity.getPackageManager()) == null) {
                        //The intent would have no target, so do not raise one
                        naviIntent = null;
                    } else {
                        naviIntent = mapsIntent;
                    }
                } else {
                    naviIntent = null;
                }
                icon = NavigationUtil.getIconDrivingShortcuts(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                color =
                        ContextCompat.getColor(getContext(),
                                               android.R.color.transparent);
            }
            // Only the non-VLine branch sets a background color, so a VLine button keeps its
            // layout background.
            voiceButton.setBackgroundColor(color);
        }

        imageView.setImageDrawable(icon);
        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an intent the click only closes the drawer; otherwise NavigationBar is
                // set up with the app type and package taken from the intent before the app
                // starts.
                if (naviIntent != null) {
                    int type = NavigationBar.getAppType(naviIntent);
                    NavigationBar.setup(activity, type, naviIntent.getPackage(), naviIntent);
                    activity.startActivity(naviIntent);
                }
                closeTopDrawerPanel();
            }
        });
    }

    private void initView() {
        // Inflates into this FrameLayout, so the three button layouts are found as its children.
        inflate(getContext(), R.layout.top_drawer_layout, this);

        final View secondButtonLayout = findViewById(R.id.secondButtonLayout);
        final View firstButtonLayout = findViewById(R.id.firstButtonLayout);
        final View thirdButtonLayout = findViewById(R.id.thirdButtonLayout);

        post(new Runnable() {
            @Override
            public void run() {
                // The initial setup treats navigation as not enabled with no package until a
                // broadcast says otherwise.
                initNaviButton(secondButtonLayout, false, null);
                if (Utils.isLandscape(getContext())) {
                    initVoiceButton(firstButtonLayout);
                    initHomeButton(thirdButtonLayout);
                } else {
                    initHomeButton(firstButtonLayout);
                    initVoiceButton(thirdButtonLayout);
                }
            }
        });
    }

    private void initVoiceButton(final View voiceButton) {
        ImageView imageView = (ImageView) voiceButton.findViewById(R.id.icon);
        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.microphone));
        // The activity is read once here; if it was already collected, no click listener is set
        // and the button does nothing.
        final Activity activity = mSoftRefActivity.get();
        if (activity != null) {
            voiceButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The collapse and the dialog are both posted to the main queue, so the drawer
                    // starts collapsing before the dialog is shown.
                    closeTopDrawerPanel();
                    voiceButton.post(new ShowDialogRunnable(activity));
                }
            });
        }
    }

    /**
     * Must be called before onResume, onPause or any click, because those read mSoftRefActivity,
     * which is null until this runs.
     */
    public void init(Activity activity) {
        mSoftRefActivity = new SoftReference<>(activity);
        initView();
    }

    /**
     * Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered, so this must follow a matching onResume.
     */
    public void onPause() {
        Activity activity = mSoftRefActivity.get();
        if (activity != null) {
            activity.unregisterReceiver(mIntentReceiver);
        }
    }

    public void onResume() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.telvitor.dashlinq.NAVIGATION_ENABLED");

        Activity activity = mSoftRefActivity.get();
        if (activity != null) {
            activity.registerReceiver(mIntentReceiver, intentFilter);
        }
    }

    /**
     * Holds the activity strongly only until the posted run shows SelectActionDialog.
     */
    private static class ShowDialogRunnable implements Runnable {

        private final Activity mActivity;

        ShowDialogRunnable(Activity activity) {
            this.mActivity = activity;
        }

        @Override
        public void run() {
            SelectActionDialog.show(mActivity, 0);
        }
    }

    /**
     * Static, so the posted runnable keeps only the panel layout and not this view.
     */
    private static final class SlidingPaneCollapsedRunnable implements Runnable {

        private final SlidingUpPanelLayout mSpl;

        private SlidingPaneCollapsedRunnable(SlidingUpPanelLayout spl) {
            mSpl = spl;
        }

        @Override
        public void run() {
            mSpl.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }
}
