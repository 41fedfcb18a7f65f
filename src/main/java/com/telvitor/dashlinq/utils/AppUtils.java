/*
 * Lists installed apps and shortcut providers as AppDetailSimple entries. getApplications collects
 * launcher activities, and getShortcuts collects ACTION_CREATE_SHORTCUT handlers plus this app's
 * dynamic shortcuts. Both set mType before calling AppDetailsHelper.setData, because mType decides
 * which branch that method takes.
 */
package com.telvitor.dashlinq.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.entity.AppDetailSimple;
import com.telvitor.dashlinq.entity.TYPE;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {

    public static List<AppDetailSimple> getApplications(Context context, PackageManager pm) {

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> applications = pm.queryIntentActivities(mainIntent, 0);

        List<AppDetailSimple> appsList = new ArrayList<>();
        for (ResolveInfo ai : applications) {
            try {
                String packageName = ai.activityInfo.packageName;
                // The dashlinq and knob packages are left out of the list.
                if (packageName.equals("com.telvitor.dashlinq") || packageName.equals("com.telvitor.knob")) {
                    continue;
                }
                // setData stores the package name in mName for apps, so this check keeps only the
                // first launcher activity of a package that has several.
                boolean bFind = true;
                AppDetailSimple app = new AppDetailSimple();
                app.mType = TYPE.TYPE_APP;
                AppDetailsHelper.setData(pm, ai, app);
                for (AppDetailSimple appDetailSimple : appsList) {
                    if (appDetailSimple.mName.equals(app.mName)) {
                        bFind = false;
                        break;
                    }
                }

                if (bFind) {
                    appsList.add(app);
                }

            } catch (Throwable th) {
                Logger.w(th.getMessage());
            }
        }

        return appsList;
    }

    public static List<AppDetailSimple> getShortcuts(Context context, PackageManager pm){
        final Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);

        List<ResolveInfo> applications = pm.queryIntentActivities(shortcutIntent, 0);
        final List<AppDetailSimple> shortcuts = new ArrayList<>();
        for (ResolveInfo ai : applications) {
            // On VLineLite builds, only handlers whose ResolveInfo string mentions the
            // vlineservice package are kept.
            if(Config.isVLineLite()) {
                String tmp = ai.toString();
                if(tmp == null || !tmp.contains("com.telvitor.vlineservice")) {
                    continue;
                }
            }

            // This app's own shortcut handlers are excluded.
            if (ai.activityInfo.packageName.equals("com.telvitor.dashlinq")) {
                continue;
            }

            try {
                AppDetailSimple app = new AppDetailSimple();
                app.mType = TYPE.TYPE_SHORTCUT;
                AppDetailsHelper.setData(pm, ai, app);
                shortcuts.add(app);
            } catch (Throwable th) {
                Logger.w(th.getMessage());
            }
        }

        // ShortcutManager returns only this app's own dynamic shortcuts. Each one whose target resolves is added, and
        // the shortcut's own intent replaces the one built by setData.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = App.get().getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcutList = shortcutManager.getDynamicShortcuts();
            for(ShortcutInfo info: shortcutList) {
                Intent shortcutResolveIntent = new Intent();
                // Only the component is copied into a fresh intent, so resolution depends on the
                // target activity alone, not on the shortcut's action or extras.
                shortcutResolveIntent.setComponent(info.getIntent().getComponent());
                ResolveInfo ri = pm.resolveActivity(shortcutResolveIntent, 0);
                if (ri == null) {
                    continue;
                }

                AppDetailSimple app = new AppDetailSimple();
                app.mType = TYPE.TYPE_SHORTCUT;
                AppDetailsHelper.setData(pm, ri, app);
                app.mIntent = info.getIntent();
                shortcuts.add(app);
            }
        }
        return shortcuts;
    }
}
