/*
 * Static helpers that start the app's screens. Each target class is looked up at run time through
 * App's UI module rather than named directly. The three category starts put the CategoryItem under
 * "categoryInstance" and use one shared request code, while the launcher and main starts pass a
 * "source" string and finish the calling activity.
 */
package com.telvitor.core.player.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.telvitor.core.player.App;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;

public class ActivityUtils {
    final public static String TAG = ActivityUtils.class.getSimpleName();
    public static boolean appIsRunning = false;

    /**
     * This variant also sends the category type. All three category starts use the same request
     * code, so the caller's onActivityResult can match a single value.
     */
    public static void startCategoryActivity(Activity activity, CategoryItem categoryItem, IMediaDB.CATEGORY_TYPE categoryType) {
        final Intent i = new Intent(activity, App.get().getAppUIModule().getCategoryActivityClass()) ;
        i.putExtra("categoryInstance", categoryItem);
        i.putExtra("categoryType", categoryType);
        activity.startActivityForResult(i, 65280);
    }


    /**
     * Sends no "categoryType" extra, unlike the three-argument overload.
     */
    public static void startCategoryActivity(Activity activity, CategoryItem categoryItem) {
        final Intent i = new Intent(activity, App.get().getAppUIModule().getCategoryActivityClass());
        i.putExtra("categoryInstance", categoryItem);
        activity.startActivityForResult(i, 65280);
    }

    /**
     * Same category screen and request code, with an extra "start_playing" boolean.
     */
    public static void startActivity(Activity activity, CategoryItem categoryItem, boolean isPlay) {
        final Intent i = new Intent(activity, App.get().getAppUIModule().getCategoryActivityClass());
        i.putExtra("categoryInstance", categoryItem);
        i.putExtra("start_playing", isPlay);
        activity.startActivityForResult(i, 65280);
    }

    public static void startLauncherActivity(Activity activity, String source) {
        Intent intent = new Intent(activity, App.get().getAppUIModule().getLauncherActivityClass());
        // With REORDER_TO_FRONT, an existing launcher instance is brought forward instead of a
        // second one being stacked, and EXCLUDE_FROM_RECENTS keeps this task out of the recents
        // list.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("source", source);
        activity.startActivity(intent);
        // The caller finishes right after the start, so back does not return to it.
        activity.finish();
    }

    public static void startMainActivity(Activity activity, String source, String pluginPackage) {
        Intent intent = new Intent(activity, App.get().getAppUIModule().getMainActivityClass());
        intent.putExtra("source", source);

        // Добавим переменную в намерение если нужно запустить конкретный плагин
        if (!TextUtils.isEmpty(pluginPackage))
            intent.putExtra("EXTRA_PLUGIN_PACKAGE", pluginPackage);

        activity.startActivity(intent);
        // As with the launcher, the caller is finished so the main screen replaces it.
        activity.finish();
    }
}
