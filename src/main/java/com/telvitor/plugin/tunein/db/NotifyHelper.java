/*
 * Asks the plugin to refresh its UI for one media category; any exception from that call is
 * printed and swallowed.
 */
package com.telvitor.plugin.tunein.db;

import com.telvitor.db.IMediaDB;
import com.telvitor.plugin.tunein.Plugin;

final class NotifyHelper {

    static void notifyUpdate(IMediaDB.CATEGORY_TYPE categoryType) {
        try {
            Plugin.getInstance().updateUI(categoryType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
