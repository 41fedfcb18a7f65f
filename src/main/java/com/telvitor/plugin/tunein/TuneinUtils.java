/*
 * Resolves a string resource id through the App.get() application context.
 */
package com.telvitor.plugin.tunein;

import com.telvitor.core.player.App;

public class TuneinUtils
{
    public static String getString(int resId)
    {
        return App.get().getString(resId);
    }
}
