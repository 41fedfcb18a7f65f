/*
 * Wraps one loaded plugin together with its id and its enabled and active flags, and acts as that
 * plugin's event callback. Events are relayed to the manager handler, which is held only weakly:
 * onEvent goes straight to the handler's callback, while onEventDispatched hands the event to the
 * handler's sendPluginEvent.
 */
package com.telvitor.plugin;

import android.os.Bundle;

import java.lang.ref.WeakReference;

final class PluginProxy implements IPlugin.IPluginEventCallback {

    private final IPlugin plugin;
    /**
     * Weak, so the proxy does not keep the handler alive; once the handler has been collected,
     * both event methods drop events silently.
     */
    private final WeakReference<PluginManagerHandler> handlerRef;

    private final String pluginId;

    /**
     * New proxies start enabled but inactive.
     */
    private boolean enabled = true;
    private boolean active;

    PluginProxy(PluginManagerHandler h, IPlugin plugin, String pluginId) {
        handlerRef = new WeakReference<>(h);
        this.plugin = plugin;
        this.pluginId = pluginId;
    }

    IPlugin getPlugin() {
        return plugin;
    }

    String getPluginId() {
        return pluginId;
    }

    boolean isActive() {
        return active;
    }

    boolean isEnabled() {
        return enabled;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onEvent(final IPlugin.PLUGIN_EVENT event, final Bundle eventOptions) {
        PluginManagerHandler pluginManagerHandler = handlerRef.get();
        if (pluginManagerHandler == null) {
            return;
        }

        final PluginManagerHandler.IPluginManagerHandlerCallback callback = pluginManagerHandler.getCallback();
        if (callback != null) {
            callback.onPluginEvent(event, getPluginId(), eventOptions);
        }
    }

    @Override
    public void onEventDispatched(final IPlugin.PLUGIN_EVENT event, Bundle eventOptions) {
        PluginManagerHandler pluginManagerHandler = handlerRef.get();
        if (pluginManagerHandler == null) {
            return;
        }
        pluginManagerHandler.sendPluginEvent(event, getPluginId(), eventOptions);
    }
}
