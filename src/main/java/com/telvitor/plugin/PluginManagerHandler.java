/*
 * Posts plugin events and generic callback messages to the main thread and hands them to one
 * registered callback. A message with what 0 carries an int type in arg1 and any object. What 1
 * carries a Bundle holding the event under "__PLUGIN_EVENT" and the package under
 * "__PLUGIN_PACKAGE". The callback is held weakly, so messages handled before setCallback or after
 * the callback is collected are dropped.
 */
package com.telvitor.plugin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

final class PluginManagerHandler extends Handler {
    private WeakReference<IPluginManagerHandlerCallback> callbackRef;

    PluginManagerHandler() {
        // Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends.
        super(Looper.getMainLooper());
    }

    void setCallback(IPluginManagerHandlerCallback callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        IPluginManagerHandlerCallback callback = getCallback();

        if (callback == null) {
            return;
        }
        int commandId = msg.what;

        switch (commandId) {
            case 1:
                Bundle bundle = (Bundle) msg.obj;
                // Reads back the two keys that sendPluginEvent wrote.
                IPlugin.PLUGIN_EVENT pluginEvent = (IPlugin.PLUGIN_EVENT) bundle.getSerializable("__PLUGIN_EVENT");
                String pluginPackage = bundle.getString("__PLUGIN_PACKAGE");
                callback.onPluginEvent(pluginEvent, pluginPackage, bundle);
                break;
            // Last case, so no break is needed; any other what value is ignored.
            case 0:
                callback.onMessage(msg.arg1, msg.obj);
        }
    }

    IPluginManagerHandlerCallback getCallback() {
        return callbackRef != null ? callbackRef.get() : null;
    }

    void sendCallbackMessage(int type, Object aStatusInfo) {
        enqueue(0, type, aStatusInfo);
    }

    void sendPluginEvent(IPlugin.PLUGIN_EVENT aEvent, String pluginPackage, Bundle aBundle) {
        if (aBundle == null) {
            aBundle = new Bundle();
        }
        // Writes into the caller's Bundle when one is given, so that Bundle gains both keys and is
        // delivered as the same object.
        aBundle.putSerializable("__PLUGIN_EVENT", aEvent);
        aBundle.putString("__PLUGIN_PACKAGE", pluginPackage);
        enqueue(1, 0, aBundle);
    }

    private void enqueue(int event, int arg1, Object o) {
        // obtainMessage takes a Message from the pool; arg2 is always 0.
        obtainMessage(event, arg1, 0, o).sendToTarget();
    }

    interface IPluginManagerHandlerCallback {
        void onMessage(int message, Object statusInfo);

        void onPluginEvent(IPlugin.PLUGIN_EVENT event, String pluginPackage, Bundle bundle);
    }
}
