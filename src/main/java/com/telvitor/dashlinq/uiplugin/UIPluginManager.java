/*
 * Owns the UI plugins and relays events between them and the stream service. init builds the
 * enabled plugins and wraps each in a UIPluginProxy keyed by plugin id. It then initializes them
 * and registers a stream service callback. deinit reverses these steps and empties the map, so a
 * later init creates fresh plugin instances. Plugin events arrive through each proxy and are
 * translated into stream service UI events, while service events are fanned out to every plugin as
 * UIMANAGER_EVENT values.
 */
package com.telvitor.dashlinq.uiplugin;

import android.content.Context;
import android.os.Bundle;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.uiplugin.messages.MessagesUIPlugin;
import com.telvitor.db.IMediaDB;
import com.telvitor.media.IMediaControl;
import com.telvitor.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UIPluginManager implements IUIPluginManager, UIPluginProxy.UIPluginEventListener {
    private static final String TAG = UIPluginManager.class.getSimpleName();

    /**
     * Keyed by IUIPlugin.getId(); a second plugin with the same id would replace the first proxy.
     */
    private final Map<String, UIPluginProxy> mPlugins = new ConcurrentHashMap<>();
    private Context mContext;

    /**
     * Registered in init and removed in deinit. Every service event is logged, but only
     * temporary-control grants and permission requests are acted on.
     */
    private IStreamService.IStreamServiceCallback mStreamServiceCallback = new IStreamService.IStreamServiceCallback() {

        @Override
        public void onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN source, IMediaControl.MEDIA_STATE_CHANGED_EVENT state, IMediaControl.MediaState status) {

        }

        @Override
        public void onEvent(IStreamService.SERVICE_EVENT event, Bundle bundle) {
            Logger.d(TAG, "IStreamServiceCallback.onEvent(): " + event.name());

            if (event == IStreamService.SERVICE_EVENT.SERVICE_EVENT_TEMPORARY_CONTROL_GRANTED) {
                for (Map.Entry<String, UIPluginProxy> pluginEntry : mPlugins.entrySet()) {
                    // Broadcast with no data to every proxy in the map, regardless of its
                    // initialized flag.
                    pluginEntry.getValue().getPlugin().onEvent(IUIPlugin.UIMANAGER_EVENT.TEMPORARY_CONTROL_GRANTED, null);
                }
            } else if (event == IStreamService.SERVICE_EVENT.SERVICE_EVENT_REQUEST_PERMISSIONS) {

                // The service's permission value is repackaged under the plugin-facing key
                // EXTRA_PERMISSIONS. A missing bundle or missing value drops the event, so plugins
                // never receive an empty PERMISSION_CHANGED.
                if (bundle == null) {
                    return;
                }

                final Bundle eventData = new Bundle();

                Serializable serializable = bundle.getSerializable("EXTRA_PERMISSIONS_CHANGED");
                if (serializable == null) {
                    return;
                }

                eventData.putSerializable(IUIPlugin.EXTRA_PERMISSIONS, serializable);

                // The same eventData instance is handed to all plugins.
                for (Map.Entry<String, UIPluginProxy> pluginEntry : mPlugins.entrySet()) {
                    pluginEntry.getValue().getPlugin().onEvent(IUIPlugin.UIMANAGER_EVENT.PERMISSION_CHANGED, eventData);
                }
            }
        }
    };

    public UIPluginManager(final Context context) {
        mContext = context;
    }

    private void createPlugins() {
        // This guard means creation happens once per init/deinit cycle. Repeated init calls keep
        // the existing proxies instead of building new plugin instances.
        if (!mPlugins.isEmpty()) {
            return;
        }

        List<IUIPlugin> plugins = getEnabledPlugins();
        for (IUIPlugin plugin : plugins) {
            // The manager is the proxy's listener, so plugin events come back to onEvent(String,
            // UIPLUGIN_EVENT, Bundle).
            mPlugins.put(plugin.getId(), new UIPluginProxy(plugin, this));
        }
    }

    private void deinitPlugin(final UIPluginProxy plugin) {
        if (!plugin.isInitialized()) {
            return;
        }

        // The flag is cleared before deinit runs, so a plugin whose deinit throws is still marked
        // uninitialized and is not deinitialized again.
        plugin.setInitialized(false);

        try {
            plugin.getPlugin().deinit(mContext);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to deinit plugin: " + plugin.getPlugin().getId());
            return;
        }

        Logger.d(TAG, "deinitPlugin() done: " + plugin.getPlugin().getId());
    }

    private void deinitializePlugins() {
        for (Map.Entry<String, UIPluginProxy> plugin : mPlugins.entrySet()) {
            deinitPlugin(plugin.getValue());
        }
    }

    private List<IUIPlugin> getEnabledPlugins() {
        List<IUIPlugin> plugins = new ArrayList<>();

        // Only the messages plugin is created, and only when Config.isVLine() is true. Otherwise
        // the list is empty and the map stays empty.
        if (Config.isVLine()) {
            plugins.add(new MessagesUIPlugin());
        }

        return plugins;
    }

    private void initPlugin(final UIPluginProxy plugin) {
        // Already-initialized proxies are skipped, so repeated init calls never re-initialize a
        // plugin.
        if (plugin.isInitialized()) {
            return;
        }

        try {
            // The proxy, not the manager, is the callback handed to the plugin, so each event gets
            // stamped with the plugin id.
            plugin.getPlugin().init(mContext, plugin);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to init plugin: " + plugin.getPlugin().getId());
            return;
        }

        // The flag is set only after init returns normally. A plugin whose init throws stays
        // uninitialized, is skipped by deinit, and is retried on the next init.
        plugin.setInitialized(true);

        Logger.d(TAG, "initPlugin() done: " + plugin.getPlugin().getId());
    }

    private void initializePlugins() {
        for (Map.Entry<String, UIPluginProxy> plugin : mPlugins.entrySet()) {
            initPlugin(plugin.getValue());
        }
    }

    @Override
    public void deinit() {
        Logger.d(TAG, "deinit()");
        // Plugins are deinitialized first, then the service callback is removed and the map is
        // cleared.
        deinitializePlugins();
        StreamServiceConnection.get().removeCallback(mStreamServiceCallback);
        mPlugins.clear();
    }

    @Override
    public List<IUIPluginInfo> getPlugins() {
        List<IUIPluginInfo> list = new ArrayList<>();

        for (UIPluginProxy plugin : mPlugins.values()) {
            IUIPlugin p = plugin.getPlugin();
            // Builds new description objects rather than returning the plugins, so callers cannot
            // reach init, deinit or the media interfaces.
            list.add(new UIPluginInfo(p.getId(), p.getName(), p.getIcon(), p.getTypes(), p.getCapabilities()));
        }

        return list;
    }

    @Override
    public void init() {
        Logger.d(TAG, "init()");
        createPlugins();
        initializePlugins();
        // Added last, after the proxies are in the map, so service broadcasts reach every created
        // plugin.
        StreamServiceConnection.get().addCallback(mStreamServiceCallback);
    }

    @Override
    public void onEvent(final String id, final IUIPlugin.UIMANAGER_EVENT event, Bundle eventData) {
        // Uses a linear search by getId rather than a map lookup; an unknown id is silently
        // ignored.
        for (UIPluginProxy plugin : mPlugins.values()) {
            IUIPlugin p = plugin.getPlugin();
            if (p.getId().equals(id)) {
                p.onEvent(event, eventData);
                break;
            }
        }
    }

    @Override
    public void onEvent(String componentId, IUIPlugin.UIPLUGIN_EVENT event, Bundle eventData) {
        // Called by a UIPluginProxy with its plugin's id. Each UIPLUGIN_EVENT is mapped to the
        // matching IStreamService.UI_EVENT. A StreamServiceException only prints its stack trace.
        try {
            Logger.d(TAG, String.format(Locale.ENGLISH, "onEvent(): id=%s, event=%s", componentId, event.name()));

            final IStreamService service = StreamServiceConnection.getService();
            if (event == IUIPlugin.UIPLUGIN_EVENT.REQUEST_TEMPORARY_CONTROL) {

                final Bundle data = new Bundle();
                // The component id travels with the request in the data bundle.
                data.putString("EXTRA_COMPONENT_ID", componentId);

                final UIPluginProxy proxy = mPlugins.get(componentId);
                if (proxy == null) {
                    return;
                }

                final IUIPlugin plugin = proxy.getPlugin();
                IMediaControl control = plugin.getMediaControl();
                IMediaDB db = plugin.getMediaDb();

                // Temporary control needs both the plugin's media control and its media database.
                // If either is null, the request is dropped without calling the service.
                if (control == null || db == null) {
                    return;
                }

                service.onUIEvent(IStreamService.UI_EVENT.UI_EVENT_REQUEST_TEMPORARY_CONTROL, control, db, data);

            } else if (event == IUIPlugin.UIPLUGIN_EVENT.REQUEST_RESTORE) {
                final Bundle data = new Bundle();
                data.putString("EXTRA_COMPONENT_ID", componentId);
                // Restore and media-state events pass the context instead of plugin media objects.
                // The media-state event forwards the plugin's bundle unchanged, even when it is
                // null.
                service.onUIEvent(IStreamService.UI_EVENT.UI_EVENT_REQUEST_RESTORE_CONTROL, mContext, data);
            } else if (event == IUIPlugin.UIPLUGIN_EVENT.MEDIA_STATE_CHANGED) {
                service.onUIEvent(IStreamService.UI_EVENT.UI_EVENT_MEDIA_STATE_CHANGED, mContext, eventData);
            } else if (event == IUIPlugin.UIPLUGIN_EVENT.REQUEST_PERMISSIONS) {

                if (eventData == null) {
                    return;
                }

                // Translates plugin-facing keys to the service's keys, copying only the keys
                // present. For example, a bundle holding only EXTRA_NOTIFICATION_PERMISSION=true
                // yields a service bundle with just the notification flag.
                final Bundle data = new Bundle();

                if (eventData.containsKey(IUIPlugin.EXTRA_PERMISSIONS)) {
                    data.putStringArrayList("com.telvitor.StreamService.extra.PERMISSIONS", eventData.getStringArrayList(IUIPlugin.EXTRA_PERMISSIONS));
                }

                if (eventData.containsKey(IUIPlugin.EXTRA_NOTIFICATION_PERMISSION)) {
                    data.putBoolean("com.telvitor.StreamService.extra.NOTIFICATION_PERMISSION", eventData.getBoolean(IUIPlugin.EXTRA_NOTIFICATION_PERMISSION));
                }

                service.onUIEvent(IStreamService.UI_EVENT.UI_EVENT_REQUEST_PERMISSIONS, mContext, data);
            }
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
        }
    }
}
