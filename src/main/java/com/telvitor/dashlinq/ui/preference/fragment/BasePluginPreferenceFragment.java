/*
 * Points the preference manager at the plugin's own preferences file. It listens to that file
 * while resumed and to stream service events while started. Media DB sync start and finish events
 * become calls to onEnableScanButton on the main thread: false when a sync starts, true when it
 * ends. Subclasses override that hook and supply getPref, onSharedPreferenceChanged and
 * onPreferenceClick.
 */
package com.telvitor.dashlinq.ui.preference.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.Preference;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.media.IMediaControl;
import com.telvitor.utils.ViewUtils;

/**
 * Settings page of a plugin, the fragment form of ui/activity/BasePluginPreferencesActivity: it
 * edits the plugin's own preferences file and turns the rescan field off while the media DB syncs.
 */
public abstract class BasePluginPreferenceFragment extends BasePreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener,
        IStreamService.IStreamServiceCallback {

    /**
     * Uses the main looper because onEvent may arrive on another thread.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());

    /**
     * Must be ready when onCreatePreferences runs, since the file name is read from it there.
     */
    protected abstract PluginPreferences getPref();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This has to happen before preferences are added, otherwise they read and write the
        // default file. A subclass that overrides this method should therefore call super first.
        getPreferenceManager().setSharedPreferencesName(getPref().getPrefName());
    }

    /**
     * Does nothing by default; subclasses override it to switch their rescan control.
     */
    protected void onEnableScanButton(boolean enable) {
    }

    protected void removePreference(String key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            getPreferenceScreen().removePreference(preference);
        }
    }

    protected void showToast(String text) {
        ViewUtils.showToast(getPrefContext(), text);
    }

    @Override
    public void onEvent(IStreamService.SERVICE_EVENT event, Bundle data) {
        switch (event) {
            case SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_STARTED:
            case SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED:
                final boolean enable = event == IStreamService.SERVICE_EVENT.SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED;
                // Dropping any toggle still waiting means only the latest state is applied. For
                // example, a start and a finish that arrive before the first runs leave the button
                // enabled.
                mUIHandler.removeCallbacksAndMessages(null);
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onEnableScanButton(enable);
                    }
                });
                break;
        }
    }

    @Override
    public void onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT event, IMediaControl.MediaState state) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeCallback in onStop, so events arrive only while the screen is started.
        StreamServiceConnection.get().addCallback(this);
    }

    @Override
    public void onStop() {
        StreamServiceConnection.get().removeCallback(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so changes made while paused are not reported.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
}
