/*
 * Base for a plugin's settings screen that keeps its preferences in the plugin's own
 * shared-preferences file and reacts to stream-service events. Subclasses supply getPref, and
 * onCreate points the PreferenceManager at that file. The change listener is registered only
 * between onResume and onPause. While the screen is started it listens to the stream service.
 * Media database sync start and finish events become main-thread calls to onEnableScanButton,
 * which subclasses override to disable and re-enable a rescan control.
 */
package com.telvitor.dashlinq.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.generic.interfaces.IPrefKey;

public abstract class BasePluginPreferencesActivity extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, IPrefKey, IStreamService.IStreamServiceCallback {
    public static final String TAG = "PluginPreferencesActivity";
    public static final String MEDIA_RESCAN_KEY = "media_rescan";
    protected static final int REQUEST_CODE_CHOOSE_DIRECTORY = 1;
    public static final int HANDLER_MSG_ENABLED_MEDIA_RESCAN_FIELD = 1;


    /**
     * Bound to the main looper, so onEnableScanButton runs on the UI thread whichever thread
     * delivers service events; arg1 is 1 to enable and 0 to disable.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MSG_ENABLED_MEDIA_RESCAN_FIELD:
                    onEnableScanButton(msg.arg1 != 0);
                    break;
            }
            return false;
        }
    });

    protected abstract PluginPreferences getPref();

    @Override
    protected boolean isMustFragmentContent() {
        return false;
    }

    @SuppressWarnings("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager pm = getPreferenceManager();
        // Must run before subclasses add preferences after super.onCreate, or those preferences
        // would bind to the default file instead of the plugin's file.
        pm.setSharedPreferencesName(getPref().getPrefName());
        pm.setSharedPreferencesMode(Context.MODE_APPEND);
    }

    /**
     * Empty by default; subclasses with a rescan control override it to toggle that control.
     */
    protected void onEnableScanButton(boolean state) {
    }

    @Override
    public void onEvent(@NonNull IStreamService.SERVICE_EVENT event, @Nullable Bundle data) {
        switch (event) {
            case SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_STARTED:
                // Pending messages are dropped first, so only the newest state gets delivered: a
                // start quickly followed by a finish leaves just the enable message if the first
                // was still queued.
                mUIHandler.removeMessages(HANDLER_MSG_ENABLED_MEDIA_RESCAN_FIELD);
                mUIHandler.obtainMessage(HANDLER_MSG_ENABLED_MEDIA_RESCAN_FIELD, 0, 0).sendToTarget();
                break;
            case SERVICE_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED:
                mUIHandler.removeMessages(HANDLER_MSG_ENABLED_MEDIA_RESCAN_FIELD);
                mUIHandler.obtainMessage(HANDLER_MSG_ENABLED_MEDIA_RESCAN_FIELD, 1, 0).sendToTarget();
                break;
        }
    }

    @Override
    public void onMediaStateChanged(@NonNull IMediaControl.MEDIA_CONTROL_ORIGIN origin, @NonNull IMediaControl.MEDIA_STATE_CHANGED_EVENT event, @NonNull IMediaControl.MediaState state) {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Guards against a screen with no preference hierarchy yet; the same check in onResume
        // keeps register and unregister paired.
        if ((getPreferenceScreen() == null) || (getPreferenceScreen().getSharedPreferences() == null)) {
            return;
        }
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if ((getPreferenceScreen() == null) || (getPreferenceScreen().getSharedPreferences() == null)) {
            return;
        }
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Callbacks are added in onStart and removed in onStop before super.onStop, so service
        // events arrive only while the screen is visible.
        StreamServiceConnection.get().addCallback(this);
    }

    @Override
    protected void onStop() {
        StreamServiceConnection.get().removeCallback(this);
        super.onStop();
    }

    protected void removePreference(String category_name, String key) {
        // A missing category or preference makes this a silent no-op; findPreference searches the
        // whole screen, but removal is only from the named category.
        PreferenceCategory category = (PreferenceCategory) findPreference(category_name);
        if (category == null) {
            return;
        }
        Preference preference = findPreference(key);
        if (preference == null) {
            return;
        }
        category.removePreference(preference);
    }

    protected void removePreferenceCategory(String category_name) {
        Preference category = findPreference(category_name);
        if (category == null) {
            return;
        }
        // The category is removed from the top-level preference screen.
        getPreferenceScreen().removePreference(category);
    }
}
