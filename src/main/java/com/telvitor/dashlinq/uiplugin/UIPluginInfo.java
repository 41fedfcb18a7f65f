/*
 * Holds a plugin's description as plain fields, filled once by the package-private constructor.
 * UIPluginManager.getPlugins builds one per plugin, so callers get the descriptive data without
 * the plugin itself.
 */
package com.telvitor.dashlinq.uiplugin;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Set;

public class UIPluginInfo implements IUIPluginInfo {
    private String mId;
    private String mName;
    private Bitmap mIcon;
    private Set<UIPluginType> mTypes;
    private Set<UIPluginCapability> mCapabilities;

    UIPluginInfo(final String id, final String name, final Bitmap icon,
                 Set<UIPluginType> types, Set<UIPluginCapability> capabilities) {
        mId = id;
        mName = name;
        mIcon = icon;
        mTypes = types;
        mCapabilities = capabilities;
    }

    @Override
    public Set<UIPluginCapability> getCapabilities() {
        // Returns a read-only view, not a copy. Callers can't modify the set, but later changes to
        // the set passed into the constructor still show through.
        return Collections.unmodifiableSet(mCapabilities);
    }

    @Override
    public Bitmap getIcon() {
        return mIcon;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public Set<UIPluginType> getTypes() {
        // Same view semantics as getCapabilities: read-only, backed by the constructor's set.
        return Collections.unmodifiableSet(mTypes);
    }
}
