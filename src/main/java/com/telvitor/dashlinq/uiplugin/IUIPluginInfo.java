/*
 * Describes a plugin for display: its id, name, icon, supported placement types and declared
 * optional capabilities.
 */
package com.telvitor.dashlinq.uiplugin;

import android.graphics.Bitmap;

import java.util.Set;

public interface IUIPluginInfo {

    enum UIPluginType {
        ICON,
        WIDGET,
        NONE
    }

    enum UIPluginCapability {
        USES_PREFERENCES,
        HAS_NOTIFICATIONS
    }

    String getId();

    String getName();

    Bitmap getIcon();

    Set<UIPluginType> getTypes();

    Set<UIPluginCapability> getCapabilities();
}
