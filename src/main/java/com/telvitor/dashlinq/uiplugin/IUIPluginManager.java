/*
 * init and deinit bracket the plugins' lifetime, and onEvent routes a manager event to one plugin
 * by id.
 */
package com.telvitor.dashlinq.uiplugin;

import android.os.Bundle;

import java.util.List;

public interface IUIPluginManager {
    void init();

    void deinit();

    List<IUIPluginInfo> getPlugins();

    void onEvent(final String id, final IUIPlugin.UIMANAGER_EVENT event, Bundle eventData);
}
