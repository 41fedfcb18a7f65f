/*
 * Drawer panel with two cards: the current street address, reverse-geocoded from location updates,
 * and the latest navigation notification. Location fixes go to GetAddressTask off the UI thread,
 * and its result comes back through setAddress. Navigation models come either from the cached
 * notification in onRefresh or from the local broadcast received between onResume and onPause.
 * Tapping the location card either speaks the address through the shared text-to-speech engine,
 * taking transient audio focus while it talks, or opens the system location settings. Call
 * onResume before use and onPause when leaving.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.tts.TextToSpeechManager;
import com.telvitor.dashlinq.tts.TextToSpeechWrapper;
import com.telvitor.dashlinq.tts.TtsHelper;
import com.telvitor.notificationservice.NotificationService.NotificationModel;
import com.telvitor.notificationservice.NotificationService.NotificationModelHelper;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NaviDrawerView extends LinearLayout {
    public static final String TAG = NaviDrawerView.class.getSimpleName();

    private CardView mLocationCardView;
    private CardView mNavigationCardView;

    private TextView mLocationTextView;
    private ProgressBar mProgressBarLocation;
    private ImageView mIconPlace;

    private ImageView mNaviIcon;
    private TextView mNaviStreetTextView;
    private TextView mNaviDistanceTextView;

    private String mAddress = "";
    private NotificationModel mNotificationModel = null;

    private boolean mIsLocationEnabled = false;
    private GetAddressTask mGetAddressTask;
    private TextToSpeechWrapper mTTS;
    private SoftReference<Activity> mSoftRefActivity;
    private AudioManager mAudioManager;

    private boolean mIsTTSSpeakingWithNaviDrawerView = false;

    /**
     * Stores every received model, even when "enabled" is false, so getNotificationModel still
     * returns the last one while the card is hidden.
     */
    private BroadcastReceiver mOnNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean enabled = intent.getBooleanExtra("enabled", false);
            mNotificationModel = NotificationModelHelper.getNotificationModel(intent);
            if (Logger.DEBUG) {
                Logger.v(TAG, "enabled= " + enabled + " " + mNotificationModel.toString());
            }
            setNaviData(enabled ? mNotificationModel : null);
        }
    };

    public NaviDrawerView(Context context) {
        super(context);
        // Skipped in the layout editor, so every field stays null there.
        if (!this.isInEditMode())
            initView(context);
    }

    public NaviDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!this.isInEditMode())
            initView(context);
    }

    public NaviDrawerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!this.isInEditMode())
            initView(context);
    }

    private void initView(final Context context) {
        inflate(context, R.layout.navi_drawer_layout, this);

        mLocationCardView = (CardView) findViewById(R.id.locationCardView);
        mNavigationCardView = (CardView) findViewById(R.id.navigationCardView);

        // Heights are a quarter of the width in portrait and a quarter of the height in landscape.
        // The integer division truncates first: 1080 gives 1080 / 100 = 10, times 25 = 250 px, and
        // so does 1099.
        int size = (Utils.isLandscape(context) ? Utils.getDisplayHeight(context) : Utils.getDisplayWidth(context));
        int oneItemHeightPx = size / 100 * 25;

        View child = findViewById(R.id.locationCardViewItem);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
        lp.height = oneItemHeightPx;
        child.setLayoutParams(lp);

        child = findViewById(R.id.navigationCardViewItem);
        lp = (FrameLayout.LayoutParams) child.getLayoutParams();
        // The navigation card is twice the location card's height in portrait and the same height
        // in landscape.
        lp.height = (Utils.isLandscape(context) ? oneItemHeightPx : oneItemHeightPx * 2);
        child.setLayoutParams(lp);
        mNavigationCardView.setVisibility(GONE);

        mLocationTextView = (TextView) findViewById(R.id.locationTextView);
        mProgressBarLocation = (ProgressBar) findViewById(R.id.progressBarLocation);
        mIconPlace = (ImageView) findViewById(R.id.iconPlace);

        mNaviIcon = (ImageView) findViewById(R.id.naviIcon);
        mNaviStreetTextView = (TextView) findViewById(R.id.naviStreetTextView);
        mNaviDistanceTextView = (TextView) findViewById(R.id.naviDistanceTextView);

        mIsLocationEnabled = false;
        mLocationCardView.setOnClickListener(mLocationCardViewClickListener);

        mNaviIcon.setImageResource(R.drawable.ic_place_white_48dp);
        // Only the initial text is set here; setNaviData never changes the distance.
        mNaviDistanceTextView.setText("500 ft");
    }

    /**
     * null means lookup failed or is pending, so the spinner replaces the place icon. A non-null
     * address hides the spinner and rewrites the text only when it differs from the stored one.
     */
    private void setAddress(String address) {
        if (address == null) {
            mProgressBarLocation.setVisibility(VISIBLE);
            mIconPlace.setVisibility(INVISIBLE);
        } else {
            if (mProgressBarLocation.getVisibility() == VISIBLE) {
                mProgressBarLocation.setVisibility(INVISIBLE);
                mIconPlace.setVisibility(VISIBLE);
            }
            if (mAddress != null && !address.equals(mAddress)) {
                mAddress = address;
                mLocationTextView.setText(mAddress);
            }
        }
    }

    private void setImage(ImageView img, NotificationModel model) {
        // A model with no package name or a zero icon id hides the icon. Otherwise the drawable is
        // loaded from the posting app's resources, and any failure (for example, an uninstalled
        // package) also hides it.
        if (!TextUtils.isEmpty(model.getPackageApp()) && model.getIconResId() != 0) {
            PackageManager manager = getContext().getPackageManager();
            Resources resources = null;
            try {
                resources = manager.getResourcesForApplication(model.getPackageApp());
                Drawable icon = resources.getDrawable(model.getIconResId());
                img.setVisibility(VISIBLE);
                img.setImageDrawable(icon);

            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
                img.setVisibility(INVISIBLE);
            }
        } else {
            img.setVisibility(INVISIBLE);
        }
    }

    private void speakAddress(String text) {
        if (mTTS != null && !TextUtils.isEmpty(text)) {
                String ttsMsg = getResources().getString(R.string.navi_location_address_prefix_tts )  + " " + text;
            // Appends "..." after each digit, so "12 Main St" becomes "1...2... Main St" and
            // numbers are spoken digit by digit.
            ttsMsg = ttsMsg.replaceAll("(\\d)", "$1...");
            HashMap<String, String> p = new HashMap<>();
            p.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");
            // Stops speech this view started, and detaches the listener, before re-attaching it
            // and speaking with QUEUE_FLUSH. The utterance id is what makes the progress callbacks
            // fire.
            ttsStopIfNeed();
            mTTS.addOnUtteranceProgressListener(mUpListener);
            mTTS.speak(ttsMsg, TextToSpeech.QUEUE_FLUSH, p);
        }
    }

    public String getLocationAddress() {
        return mAddress;
    }

    public NotificationModel getNotificationModel() {
        return mNotificationModel;
    }

    /**
     * When location is on, an empty address keeps the spinner showing until geocoding delivers
     * one. When off, the card shows the disabled message.
     */
    public void onLocationEnabled(boolean enbled) {
        mIsLocationEnabled = enbled;
        if (enbled) {
            if (TextUtils.isEmpty(mAddress)) {
                mProgressBarLocation.setVisibility(VISIBLE);
            }
            mLocationTextView.setText(mAddress);
        } else {
            mProgressBarLocation.setVisibility(GONE);
            mLocationTextView.setText(getResources().getString(R.string.navi_location_services_disable));
        }
    }

    public void onLocationUpdated(Location loc) {
        // Only one geocoding task runs at a time. Fixes that arrive while a lookup is in flight
        // are dropped, not queued.
        if (mGetAddressTask == null || !mGetAddressTask.mIsRunning) {
            mGetAddressTask = new GetAddressTask(getContext());
            mGetAddressTask.execute(loc);
        }
    }

    /**
     * Undoes onResume: stops listening for navigation events, drops the activity and audio
     * manager, and stops any speech this view started.
     */
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mOnNotice);
        mSoftRefActivity = null;
        ttsStopIfNeed();
        mTTS = null;
        if (mAudioManager != null) {
            mAudioManager = null;
        }
    }

    public void onRefresh() {
        // Reloads the last cached navigation notification, so the card is correct even if
        // broadcasts were missed while paused.
        mNotificationModel = NotificationModelHelper.getCachedNotification(getContext());
        setNaviData(mNotificationModel);
        mTTS = TextToSpeechManager.getInstance().getTextToSpeech();
        if (mTTS != null) {
            int result = TtsHelper.setLanguage(mTTS, Locale.getDefault());
            // Falls back to English when the device locale has no voice data or is unsupported.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                TtsHelper.setLanguage(mTTS, Locale.ENGLISH);
            }
        }
    }

    public void onResume(final Activity activity) {
        // Must run before a click on the disabled location card, which reads this reference to
        // open settings.
        mSoftRefActivity = new SoftReference<>(activity);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mOnNotice, new IntentFilter("com.telvitor.dashlinq.NAVIGATION_EVENT"));
        onRefresh();
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setLocationAddress(String address) {
        // An empty address only shows the spinner and returns, keeping the previous address and
        // text.
        if (TextUtils.isEmpty(address)) {
            mProgressBarLocation.setVisibility(VISIBLE);
            return;
        }
        mAddress = address;
        mLocationTextView.setText(mAddress);

        if (TextUtils.isEmpty(mAddress)) {
            mProgressBarLocation.setVisibility(VISIBLE);
            mIconPlace.setVisibility(INVISIBLE);
        } else {
            mProgressBarLocation.setVisibility(INVISIBLE);
            mIconPlace.setVisibility(VISIBLE);
        }
    }

    /**
     * null hides the navigation card. Otherwise the card is shown and the street and icon change;
     * the distance text is left as it is.
     */
    public void setNaviData(NotificationModel data) {
        if (data == null) {
            mNavigationCardView.setVisibility(GONE);
            return;
        }
        mNavigationCardView.setVisibility(VISIBLE);
        mNaviStreetTextView.setText(data.getAddress());
        setImage(mNaviIcon, data);

    }

    /**
     * Speech is stopped only if it is playing and this view started it, so speech from elsewhere
     * in the app is left alone. The flag is cleared in every case.
     */
    public void ttsStopIfNeed() {
        if (mTTS != null) {
            mTTS.removeOnUtteranceProgressListener(mUpListener);
            if (mTTS.isSpeaking() && mIsTTSSpeakingWithNaviDrawerView) {
                mTTS.stop();
                if (mAudioManager != null) {
                    mAudioManager.abandonAudioFocus(null);
                }
            }
        }
        mIsTTSSpeakingWithNaviDrawerView = false;
    }

    private OnClickListener mLocationCardViewClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // With location on, a tap reads the address aloud; with it off, a tap opens location
            // settings.
            if (mIsLocationEnabled) {
                speakAddress(mAddress);
            } else {
                Activity activity = mSoftRefActivity.get();
                if (activity == null) return;
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }
    };

    private UtteranceProgressListener mUpListener = new UtteranceProgressListener() {
        @Override
        public void onDone(String utteranceId) {
            // Clears the ownership flag and gives back the audio focus taken in onStart.
            mIsTTSSpeakingWithNaviDrawerView = false;
            mAudioManager.abandonAudioFocus(null);
        }

        @Override
        public void onError(String utteranceId) {
            mIsTTSSpeakingWithNaviDrawerView = false;
        }

        @Override
        public void onStart(String utteranceId) {
            if (Logger.DEBUG)
                Logger.d(TAG, "requestAudioFocus STREAM_MUSIC AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
            // Marks this view as the speaker, so ttsStopIfNeed will stop it, and requests
            // transient focus so other audio pauses while the address is read.
            mIsTTSSpeakingWithNaviDrawerView = true;
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    };

    /**
     * Reverse-geocodes one Location in the background and hands the first address line to
     * setAddress on the UI thread. The flag is set in the constructor and cleared in
     * onPostExecute, which gates onLocationUpdated.
     */
    private final class GetAddressTask extends AsyncTask<Location, Void, String> {
        /**
         * Held weakly so a pending lookup does not keep the context alive.
         */
        private WeakReference<Context> mContext;
        private boolean mIsRunning = false;

        private GetAddressTask(Context context) {
            mContext = new WeakReference<>(context);
            mIsRunning = true;
        }

        @Nullable
        @Override
        protected String doInBackground(Location... params) {
            Context context = mContext.get();
            if (context == null) return null;
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            Location loc = params[0];
            List<Address> addresses = null;
            try {
                // Asks for at most one result. No result, an empty first line, or an I/O or
                // argument error all end in null, which setAddress shows as the spinner.
                addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    Address addr = addresses.get(0);
                    String title = addr.getAddressLine(0);
                    if (!TextUtils.isEmpty(title)) {
                        return title;
                    }
                }

            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String address) {
            setAddress(address);
            mIsRunning = false;
        }
    }
}
