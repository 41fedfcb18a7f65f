/*
 * Builds plugin instances by reflection, given only the plugin's package name.
 */
package com.telvitor.plugin;

import android.content.Context;

import com.telvitor.utils.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

class PluginManagerUtils {

    /**
     * Loads the class named by the package plus ".Plugin", for example
     * "com.telvitor.plugin.local.Plugin". It must have a constructor taking a Context. Returns
     * null on any reflection failure.
     */
    static IPlugin createPlugin(String pluginPackage, Context context) {
        Class<?> pluginClass;
        try {
            // The one-argument forName uses this class's class loader and runs the plugin class's
            // static initializer, so the class must be packaged with this app.
            pluginClass = Class.forName(pluginPackage + ".Plugin");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // Also finds non-public constructors, but since setAccessible is not called, an
            // inaccessible one fails with IllegalAccessException.
            Constructor<?> pluginConstructor = pluginClass.getDeclaredConstructor(Context.class);
            // An exception thrown inside the plugin's constructor arrives wrapped in
            // InvocationTargetException.
            Object plugin = pluginConstructor.newInstance(context);
            // A class that does not implement IPlugin throws ClassCastException here, which is not
            // among the exceptions caught below.
            return IPlugin.class.cast(plugin);
        } catch (NoSuchMethodException e) {
            Logger.e("NoSuchMethodException, pluginPackage=" + pluginPackage);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Logger.e("IllegalAccessException, pluginPackage=" + pluginPackage);
            e.printStackTrace();
        } catch (InstantiationException e) {
            Logger.e("InstantiationException, pluginPackage=" + pluginPackage);
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Logger.e("InvocationTargetException, pluginPackage=" + pluginPackage);
            e.printStackTrace();
        }
        return null;
    }

}
