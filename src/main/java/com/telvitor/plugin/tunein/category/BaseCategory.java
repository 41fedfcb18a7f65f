/*
 * Base for categories that, when made active, pass their type to the plugin singleton. If the
 * plugin is not yet initialized, activation is skipped without error.
 */
package com.telvitor.plugin.tunein.category;

import android.support.annotation.NonNull;

import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.tunein.Plugin;

abstract class BaseCategory extends Category {

    BaseCategory(@NonNull IMediaDB.CATEGORY_TYPE type) {
        super(type);
    }

    @Override
    public void setActive() {
        try {
            Plugin.getInstance().setCategoryType(getType());
        } catch (IPlugin.NotInitializedException e) {
            // Do nothing
        }
    }
}
