/*
 * Shared base for plugins that keeps the core's event callback and an activated flag. activate2
 * sets the flag and deactivate2 clears it. onManagerEvent reads the flag: when the manager reports
 * that focus can be requested and the plugin is active, it sends an audio-focus request through
 * the callback. deinit drops the callback, after which events are no longer sent.
 */
package com.telvitor.plugin;

import android.content.Context;
import android.os.Bundle;

import com.telvitor.utils.Logger;

public abstract class BasePlugin implements IPlugin {

    /**
     * volatile so a callback set or cleared on one thread is seen by the others.
     */
    private volatile IPluginEventCallback callback;
    private boolean activated;

    @Override
    public void setEventCallback(IPluginEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void deinit() {
        callback = null;
    }

    public IPluginEventCallback getCallback() {
        return callback;
    }

    protected boolean isActivated2() {
        return activated;
    }

    protected void requestAudioFocus2() {
        // Read into a local once, so a deinit on another thread between the null check and the
        // call cannot cause a NullPointerException.
        final IPluginEventCallback eventCallback = callback;
        if (eventCallback != null) {
            eventCallback.onEvent(PLUGIN_EVENT.PLUGIN_EVENT_REQUEST_AUDIO_FOCUS, null);
        }
    }

    @Override
    public void activate2(IPluginArgs args, Bundle savedInstanceState) {
        activated = true;
        Logger.e("activate Plugin:" + getClass().getSimpleName());
    }

    @Override
    public void deactivate2(PLUGIN_DEACTIVATE_TYPE deactivateType) {
        activated = false;
    }

    @Override
    public void onManagerEvent(MANAGER_EVENT event, Context context, Bundle extras) {
        // Every other manager event is ignored here; subclasses can override to handle them.
        switch (event) {
            case MANAGER_EVENT_CAN_REQUEST_FOCUS:
                if (activated) {
                    requestAudioFocus2();
                }
                break;
        }
    }
}
