/*
 * Sits between one plugin and its manager. The plugin receives the proxy as its event callback,
 * and the proxy forwards each event to the listener with the plugin's id attached. The proxy also
 * stores the initialized flag that the manager reads and writes around init and deinit.
 */
package com.telvitor.dashlinq.uiplugin;

import android.os.Bundle;

import java.lang.ref.WeakReference;

public class UIPluginProxy implements IUIPlugin.IUIPluginEventCallback {

    interface UIPluginEventListener {
        void onEvent(final String componentId, IUIPlugin.UIPLUGIN_EVENT event, Bundle eventData);
    }

    private final IUIPlugin mPlugin;
    /**
     * Held weakly so the proxy does not keep the listener alive. Once the listener is collected,
     * events are dropped.
     */
    private final WeakReference<UIPluginEventListener> mUIPluginEventListener;
    private boolean mIsInitialized;

    UIPluginProxy(final IUIPlugin plugin, UIPluginEventListener listener) {
        mPlugin = plugin;
        mUIPluginEventListener = new WeakReference<>(listener);
    }

    public IUIPlugin getPlugin() {
        return mPlugin;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override
    public void onEvent(IUIPlugin.UIPLUGIN_EVENT event, Bundle eventData) {

        // Reads the reference once, so the null check and the call use the same object.
        final UIPluginEventListener listener = mUIPluginEventListener.get();
        if (listener == null) {
            return;
        }

        // For example, MessagesUIPlugin firing REQUEST_RESTORE reaches the listener as (its
        // getId(), REQUEST_RESTORE, eventData).
        listener.onEvent(mPlugin.getId(), event, eventData);
    }

    public void setInitialized(final boolean initialized) {
        mIsInitialized = initialized;
    }
}
