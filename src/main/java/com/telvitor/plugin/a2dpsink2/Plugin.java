/*
 * Exposes a remote-controlled media source to the host plugin framework. The constructor wires a
 * RemoteControllerManager, whose listener is the inner RemoteControllerListener, into a
 * RemoteControllerMediaControl that also uses RemoteControllerMediaDB. Play-state updates are
 * saved as a "play_state" flag while the plugin is activated, and activate2 reads that flag back
 * into autoPlay so playback can resume. tryAutoLaunch acts only when autoPlay is set, the plugin
 * is activated and a player has been reported ready, so it is retried from activation, broadcasts
 * and player-info updates. setEventCallback starts updates and registers the receiver, and deinit
 * undoes both.
 */
package com.telvitor.plugin.a2dpsink2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.MediaPanel;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.IMediaDB;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.BasePlugin;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Size;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class Plugin extends BasePlugin {
    private final Context context;

    private final RemoteControllerMediaControl mediaControl;
    private final RemoteControllerMediaDB mediaDB;
    private final RemoteControllerManager remoteController;
    private PluginPreferences preferences;
    /**
     * autoPlay is a pending request to start playback, cleared once tryAutoLaunch acts on it and
     * on deactivate2 or deinit; isReady mirrors the last ready status stored by notifyReadyStatus.
     */
    private boolean autoPlay, isReady;

    /**
     * An action equal to getPackage() asks the stream service to activate the media session and
     * opens the media panel; "auto_play" arms autoPlay and attempts playback at once.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (getPackage().equals(action)) {
                activateMediaSession();
            } else if ("auto_play".equals(action)) {
                autoPlay = true;
                tryAutoLaunch();
            }
        }
    };
    /**
     * Created with the constructing thread's looper; it runs the delayed play retry posted by
     * tryAutoLaunch.
     */
    private Handler handler = new Handler();

    public Plugin(Context context) {
        this.context = context;
        mediaDB = new RemoteControllerMediaDB();
        remoteController = new RemoteControllerManager(context, new RemoteControllerListener());
        mediaControl = new RemoteControllerMediaControl(remoteController, mediaDB);
    }

    /**
     * getPreferences(type) builds a new PluginPreferences on every call, so the instance-ID
     * preferences are created once and cached here.
     */
    private PluginPreferences getPreferences() {
        if (preferences == null)
            preferences = getPreferences(PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
        return preferences;
    }

    /**
     * Both savers write only while activated, so state changes seen after deactivation leave the
     * saved flag as it was.
     */
    private void savePlayingState() {
        if (isActivated2()) {
            getPreferences().applyBoolean("play_state", true);
        }
    }

    private void savePausedState() {
        if (isActivated2()) {
            getPreferences().applyBoolean("play_state", false);
        }
    }

    private void activateMediaSession() {
        StreamServiceConnection streamServiceConnection = StreamServiceConnection.get();
        boolean activateMediaSession = streamServiceConnection.sendCommand("com.telvitor.action.ACTIVATE_MEDIA_SESSION_FOR_PLUGIN");
        RemoteControllerLogger.logDebug("Plugin.A2DPSink2", "ACTIVATE_MEDIA_SESSION_FOR_PLUGIN = " + activateMediaSession);
        MediaPanel.startPanelIgnoreAnimation(context, false);
    }

    private void tryAutoLaunch() {
        Logger.e("tryAutoLaunch " + autoPlay + ", isActivated(): " + isActivated2() + ", mIsReady: " + isReady);
        // All three conditions are needed; clearing autoPlay first means later calls do nothing
        // until something arms it again.
        if (autoPlay && isActivated2() && isReady) {
            autoPlay = false;
            if (mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState
                    != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                        IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                Logger.e("tryAutoLaunch start play");
                // Drops any retry still pending from an earlier launch so only the latest runs;
                // the retry 1500 ms later sends PLAY again only if the plugin is still activated
                // and playback has not reached PLAY.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivated2() && mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState
                                != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                            mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                                    IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                        }
                    }
                }, 1500);
            }
        }
    }

    @Override
    public void deinit() {
        super.deinit();
        remoteController.close();
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, so deinit relies on setEventCallback having run first.
        context.unregisterReceiver(receiver);
        autoPlay = false;
    }

    @Override
    public Set<PLUGIN_CAPABILITY> getCapabilities() {
        return EnumSet.of(PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_CONTROLLABLE,
                PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_PERSONAL_UI, PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST,
                PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_ONLY_PLAYER_UI);
    }

    @Override
    public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity mainActivity) {
        return new ArrayList<>();
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_plugin_a2dpsink;
    }

    @Override
    public PluginID getID() {
        return PluginID.A2DPSINK2;
    }

    @Override
    public String getName() {
        return "Bluetooth A2DP";
    }

    @Override
    public IMediaControl getMediaControl() {
        return mediaControl;
    }

    @Override
    public IMediaDB getMediaDB() {
        return mediaDB;
    }

    @Override
    public String getPackage() {
        return PluginID.A2DPSINK2.mPackage;
    }

    @Override
    public IStreamCache getStreamCache() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public void setEventCallback(IPluginEventCallback callback) {
        super.setEventCallback(callback);
        // Receiving the event callback is what starts the source: position updates begin, the
        // remote controller is initialized and the receiver starts listening for its two actions.
        mediaControl.startPositionUpdates();
        remoteController.init();
        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackage());
        filter.addAction("auto_play");
        context.registerReceiver(receiver, filter);
    }

    @Override
    public void activate2(IPluginArgs args, Bundle argsTemp) {
        // autoPlay is reloaded from the saved play flag and tryAutoLaunch is attempted here. It
        // also runs when a player is reported or an "auto_play" broadcast arrives.
        super.activate2(args, argsTemp);
        mediaControl.connect();
        autoPlay = getPreferences().getBoolean("play_state", false);
        tryAutoLaunch();
    }

    @Override
    public void deactivate2(PLUGIN_DEACTIVATE_TYPE deactivateType) {
        super.deactivate2(deactivateType);
        mediaControl.pauseAndDisconnect();
        // Discards any request that has not run yet; activate2 reloads autoPlay from preferences
        // on the next activation.
        autoPlay = false;
    }

    @Override
    public String getProperty(PLUGIN_PROPERTY property) throws NotSupportedException {
        // Only PLUGIN_PROPERTY_HAS_ITS_OWN_AUDIO_TRACK is answered, with "true"; every other
        // property throws NotSupportedException.
        if (property.equals(PLUGIN_PROPERTY.PLUGIN_PROPERTY_HAS_ITS_OWN_AUDIO_TRACK))
            return "true";
        else
            throw new NotSupportedException();
    }

    @Override
    public IPluginUser getUser() throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public Bitmap renderIcon(Size size) {
        return null;
    }

    @Override
    public PluginPreferences getPreferences(PLUGIN_PREFERENCES_TYPE type) {
        return new PluginPreferences(PluginID.A2DPSINK2, type);
    }

    @Override
    public String getDescription() {
        return "instanceID";
    }


    /**
     * The ready flag is stored only when a callback exists, so without one isReady keeps its old
     * value and tryAutoLaunch goes on using it.
     */
    private void notifyReadyStatus(boolean isReady) {
        final IPluginEventCallback cb = getCallback();
        if (cb != null) {
            Bundle eventData = new Bundle();
            eventData.putBoolean("EVENT_ARG_READY_STATUS", isReady);
            cb.onEventDispatched(PLUGIN_EVENT.PLUGIN_EVENT_READY_STATUS_CHANGED, eventData);
            this.isReady = isReady;
        }
    }

    private final class RemoteControllerListener implements IRemoteController.IRemoteControllerListener {
        @Override
        public void onPlayerInfoUpdate(IRemoteController.PlayerInfo info) {
            if (RemoteControllerLogger.debugEnabled)
                RemoteControllerLogger.logDebug("Plugin.A2DPSink2",
                        "onPlayerInfoUpdate " + (info != null ? info.packageName : null));

            // A null info means no player is attached: the plugin reports not ready and clears the
            // shown metadata by passing null.
            notifyReadyStatus(info != null);

            if (info == null) {
                mediaControl.onMetadataUpdate((IRemoteController.Metadata) null);
            }

            // With a named player the launch is retried 500 ms later on a new handler bound to the
            // calling thread, since readiness is one of the conditions tryAutoLaunch waits for.
            if (info != null && info.packageName != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tryAutoLaunch();
                    }
                }, 500);
            }
        }

        @Override
        public void onPlayStateUpdate(IRemoteController.PlayState state) {
            if (RemoteControllerLogger.debugEnabled)
                RemoteControllerLogger.logDebug("Plugin.A2DPSink2",
                        "onPlayStateUpdate " + (state != null ? state : null));

            if (state != null) {
                mediaControl.onPlayStateUpdate(state);
                if (isActivated2()) {
                    // PLAYING and BUFFERING save true; every other state, including STATE_UNKNOWN,
                    // saves false, so the next activate2 resumes playback only if the last report
                    // was playing or buffering.
                    switch (state.state) {
                        case IRemoteController.PlayState.STATE_PLAYING:
                        case IRemoteController.PlayState.STATE_BUFFERING:
                            savePlayingState();
                            break;
                        default:
                            savePausedState();
                    }
                }
            }
        }

        @Override
        public void onMetadataUpdate(IRemoteController.Metadata metadata) {
            if (RemoteControllerLogger.debugEnabled)
                RemoteControllerLogger.logDebug("Plugin.A2DPSink2",
                        "onMetadataUpdate " + (metadata != null ? metadata.title : null));

            // Null metadata is ignored here; clearing happens only through onPlayerInfoUpdate.
            if (metadata != null) {
                mediaControl.onMetadataUpdate(metadata);
            }
        }
    }
}
