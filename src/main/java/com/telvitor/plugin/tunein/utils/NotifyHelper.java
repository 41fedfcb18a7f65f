/*
 * Forwards a category change to the plugin singleton's sendUpdateUiEvent, printing and swallowing
 * any exception so the caller never sees a failure.
 */
package com.telvitor.plugin.tunein.utils;

import com.telvitor.db.IMediaDB;
import com.telvitor.plugin.tunein.Plugin;

public final class NotifyHelper {
    public static void notifyCategoryChanged(IMediaDB.CATEGORY_TYPE category) {
        try {
            Plugin.getInstance().sendUpdateUiEvent(category);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
