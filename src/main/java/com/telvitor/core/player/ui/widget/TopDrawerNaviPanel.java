/*
 * A top-drawer panel with three buttons: home, a navigation shortcut, and voice control.
 * init(activity) must be called first. It keeps the activity through a soft reference and inflates
 * the layout, and the buttons are wired in a posted runnable. In landscape the voice button is
 * first and home is third, and in portrait the two swap. The host forwards onResume and onPause,
 * which register and unregister a receiver that rebuilds the navigation button when a
 * navigation-enabled broadcast arrives. It also forwards onActivityResult, which passes speech
 * results to the voice widget, and onDestroy, which releases that widget. Every button click also
 * collapses the drawer.
 */
package com.telvitor.core.player.ui.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.telvitor.core.R;
import com.telvitor.core.player.VariableHelper;
import com.telvitor.core.player.ui.activity.BaseStatusBarAppCompatActivity;
import com.telvitor.core.player.ui.activity.SplashActivity;
import com.telvitor.core.player.ui.widget.voiceControllWidget.VoiceControlWidget;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.navi.NavigationUtil;
import com.telvitor.vline.navbar.NavigationBar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Locale;

public class TopDrawerNaviPanel extends FrameLayout {

    /**
     * Used when starting speech recognition and matched again in onActivityResult to recognise its
     * result.
     */
    private static final int REQUEST_CODE_VOICE_CONTROL_WIDGET = 2020;

    /**
     * Registered only between onResume and onPause. On the navigation-enabled action it rebuilds
     * the second button from the boolean "enabled" extra.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.telvitor.dashlinq.NAVIGATION_ENABLED":
                    // When the extra is missing, this is false and the button falls back to
                    // shortcut mode.
                    Boolean isNaviEnabled = intent.getBooleanExtra("enabled", false);
                    View secondView = findViewById(R.id.secondButtonLayout);
                    initNaviButton(secondView, isNaviEnabled);
                    break;
            }
        }
    };

    private VoiceControlWidget voiceControlWidget;
    /**
     * The activity can be cleared by the garbage collector under memory pressure, so each use
     * checks get() for null. The reference itself stays null until init runs.
     */
    private SoftReference<Activity> mSoftRefActivity;

    public TopDrawerNaviPanel(Context context) {
        super(context);
    }

    public TopDrawerNaviPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopDrawerNaviPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TopDrawerNaviPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Acts only when the activity is still present, is a BaseStatusBarAppCompatActivity, and has a
     * drawer layout. The collapse is posted to the drawer so it runs on a later pass of the UI
     * message queue, not inside the click that triggered it.
     */
    private void closeTopDrawerPanel() {
        Activity activity = mSoftRefActivity.get();
        if (activity != null && activity instanceof BaseStatusBarAppCompatActivity) {
            final SlidingUpPanelLayout spl = ((BaseStatusBarAppCompatActivity) activity).getTopDrawerLayout();

            if (spl != null) {
                spl.post(new Runnable() {
                    @Override
                    public void run() {
                        spl.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                });
            }
        }
    }

    /**
     * A click clears VariableHelper.isClickOnCaver, starts the launcher through SplashActivity and
     * finishes the current activity. If the activity has already been collected, the click only
     * collapses the drawer.
     */
    private void initHomeButton(View homeView) {
        ImageView icon = (ImageView) homeView.findViewById(R.id.icon);
        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.home));
        homeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = mSoftRefActivity.get();
                if (activity != null) {
                    VariableHelper.isClickOnCaver = false;
                    SplashActivity.startLauncher(activity);
                    activity.finish();
                }

                closeTopDrawerPanel();
            }
        });
    }

    /**
     * Has two modes. When enabled, it uses the Maps package's launch intent, which is null if no
     * launcher entry exists, with a green background and a centered icon. When disabled, it builds
     * a google.navigation view intent bound to the Maps package and keeps it only if some activity
     * resolves it, with a transparent background and the NavigationUtil shortcut icon. Each call
     * replaces the previous click listener, so the most recent broadcast decides what the button
     * does.
     */
    private void initNaviButton(View homeView, boolean isNaviEnabled) {
        ImageView icon = (ImageView) homeView.findViewById(R.id.icon);
        Intent intent = null;
        Drawable iconId;
        int color;
        final Activity activity = mSoftRefActivity.get();
        if (isNaviEnabled) {
            if (activity != null) {
                PackageManager manager = activity.getPackageManager();
                intent = manager.getLaunchIntentForPackage("com.google.android.apps.maps");
            }
            iconId = ContextCompat.getDrawable(getContext(), R.drawable.navi_icon1);
            color = getResources().getColor(R.color.top_drawer_item_green_background);
            icon.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            if (activity != null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:/?free=1&mode=d&entry=fnls"));
                intent.setPackage("com.google.android.apps.maps");
                ResolveInfo resolveInfo = intent.resolveActivity(activity.getPackageManager());
                if (resolveInfo == null) {
                    intent = null;
                }
            }
            iconId = NavigationUtil.getIconDrivingShortcuts(getContext());
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            color = getResources().getColor(android.R.color.transparent);
        }

        homeView.setBackgroundColor(color);
        icon.setImageDrawable(iconId);
        // A final copy is needed for the anonymous listener to capture, because intent is
        // reassigned above.
        final Intent newIntent = intent;

        homeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newIntent != null) {
                    int appsType = NavigationBar.getAppType(newIntent);
                    NavigationBar.setup(activity, appsType, newIntent.getPackage(), newIntent);
                    // In both modes intent is only built when the activity was non-null, so a
                    // non-null newIntent also means the captured activity is non-null.
                    // NavigationBar.setup receives the app type derived from the intent before the
                    // launch.
                    activity.startActivity(newIntent);
                }
                closeTopDrawerPanel();
            }
        });
    }

    /**
     * The button views are looked up right after inflation. Their wiring is posted to run on a
     * later pass of the UI thread's message queue.
     */
    private void initView() {
        inflate(getContext(), R.layout.top_drawer_layout, this);

        final View secondView = findViewById(R.id.secondButtonLayout);
        final View firstView = findViewById(R.id.firstButtonLayout);
        final View thirdView = findViewById(R.id.thirdButtonLayout);

        post(new Runnable() {
            @Override
            public void run() {
                // The navigation button always starts in shortcut mode, until a broadcast reports
                // navigation as enabled.
                initNaviButton(secondView, false);

                if (Utils.isLandscape(getContext())) {
                    initVoiceButton(firstView);
                    initHomeButton(thirdView);
                } else {
                    initHomeButton(firstView);
                    initVoiceButton(thirdView);
                }
            }
        });
    }

    /**
     * The VoiceControlWidget is created only if the activity is still available. Otherwise
     * voiceControlWidget stays null and the button gets just its icon. The widget's click
     * collapses the drawer and is passed on to the activity when the activity implements the
     * listener. The widget's request for a command starts speech recognition.
     */
    private void initVoiceButton(View thirdView) {
        ImageView icon = (ImageView) thirdView.findViewById(R.id.icon);
        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.microphone));

        final Activity activity = mSoftRefActivity.get();
        if (activity != null) {
            voiceControlWidget = new VoiceControlWidget(activity, thirdView, new VoiceControlWidget.VoiceControlWidgetListener() {
                @Override
                public void onVoiceControlWidgetClick(View v) {
                    closeTopDrawerPanel();
                    if (activity instanceof VoiceControlWidget.VoiceControlWidgetListener) {
                        ((VoiceControlWidget.VoiceControlWidgetListener) activity).onVoiceControlWidgetClick(v);
                    }
                }

                @Override
                public void getVoiceControlWidgetVoiceCommand() throws ActivityNotFoundException {
                    promptSpeechInput();
                }
            });
        }
    }

    /**
     * Requests free-form recognition in the default locale. The activity starts it for a result
     * under REQUEST_CODE_VOICE_CONTROL_WIDGET.
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        try {
            Activity activity = mSoftRefActivity.get();
            if ( activity != null ) {
                activity.startActivityForResult(intent, REQUEST_CODE_VOICE_CONTROL_WIDGET);
            } else {
                // A collected activity is routed into the same catch block as a missing
                // recognizer, so both cases show the "not supported" toast.
                throw new ActivityNotFoundException();
            }

        } catch (ActivityNotFoundException a) {
            Toast.makeText(getContext(), getResources().getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must run before onResume, onPause or any click, since those read mSoftRefActivity.
     */
    public void init(Activity activity) {
        mSoftRefActivity = new SoftReference<>(activity);
        initView();
    }

    /**
     * Only REQUEST_CODE_VOICE_CONTROL_WIDGET is handled. RESULT_OK passes the first recognized
     * phrase to the widget, and any other result code cancels recognition.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_VOICE_CONTROL_WIDGET) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // voiceCommand is null when the results extra is absent or empty, and handleCommand is
            // then called with null.
            String voiceCommand = results != null && !results.isEmpty() ? results.get(0) : null;
            voiceControlWidget.handleCommand(voiceCommand);
        } else if (requestCode == REQUEST_CODE_VOICE_CONTROL_WIDGET) {
            voiceControlWidget.onCancelVoiceRecognition();
        }
    }

    /**
     * The field is cleared after the widget is destroyed, so a second call does nothing.
     */
    public void onDestroy() {
        if ( voiceControlWidget != null ) {
            voiceControlWidget.onDestroy();
            voiceControlWidget = null;
        }
    }

    /**
     * Pairs with onResume, so the receiver is registered only while the host is resumed.
     */
    public void onPause() {
        Activity activity = mSoftRefActivity.get();

        if ( activity != null ) {
            activity.unregisterReceiver(intentReceiver);
        }
    }

    public void onResume() {
        // The filter has only the navigation-enabled action, which matches the single case the
        // receiver handles.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telvitor.dashlinq.NAVIGATION_ENABLED");

        Activity activity = mSoftRefActivity.get();
        if ( activity != null ) {
            activity.registerReceiver(intentReceiver, intentFilter);
        }
    }
}
