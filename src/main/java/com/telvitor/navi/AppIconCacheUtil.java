/*
 * Picks the highest-resolution launcher icon it can for an activity. getFullResIcon loads the
 * owning app's resources through PackageManager. If the activity declares an icon,
 * getFullIconWithRes tries denser variants of it. When the app's resources or icon are
 * unavailable, it falls back to the system default app icon through the same density logic.
 */
package com.telvitor.navi;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class AppIconCacheUtil {
    private Context mContext;

    public AppIconCacheUtil(Context paramContext) {
        mContext = paramContext;
    }

    /**
     * A null ActivityManager or a missing density variant gives null.
     */
    private Drawable getBigIconByTablets(Resources resources, int resource) {
        try {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(
                    Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                return resources.getDrawableForDensity(resource,
                        activityManager.getLauncherLargeIconDensity());
            }
        } catch (Resources.NotFoundException notFoundException) {
            //ignore
        }
        return null;
    }

    /**
     * Screens below 240 dpi first try the 320 variant, then the 240 one. For example, at 160 dpi a
     * missing 320 variant leads to the 240 variant. If both are missing, or densityDpi is 240 or
     * more, the large-icon density is tried next.
     */
    private Drawable getFullIconWithRes(Resources resources, int resource) {
        if (mContext.getResources().getDisplayMetrics().densityDpi < 240) {
            try {
                return resources.getDrawableForDensity(resource, 320);
            } catch (Resources.NotFoundException notFoundException) {
                try {
                    return resources.getDrawableForDensity(resource, 240);
                } catch (Resources.NotFoundException notFoundExcpetion) {
                    //ignore
                }
            }
        }

        Drawable drawable = getBigIconByTablets(resources, resource);
        if (drawable == null) {
            // With system resources the drawable is loaded directly. That stops the recursion from
            // getFullResDefaultActivityIconWithSystem, which calls back into this method with the
            // system resources.
            drawable = resources == Resources.getSystem() ? resources.getDrawable(resource)
                    : getFullResDefaultActivityIconWithSystem();
        }
        return drawable;
    }

    private Drawable getFullResDefaultActivityIconWithSystem() {
        return getFullIconWithRes(Resources.getSystem(), android.R.mipmap.sym_def_app_icon);
    }

    Drawable getFullResIcon(ResolveInfo resolverInfo) {
        return getFullResIcon(resolverInfo.activityInfo);
    }

    public Drawable getFullResIcon(ActivityInfo activityInfo) {
        Resources res = null;
        try {
            // An unknown package leaves res null, which leads to the default icon.
            res = mContext.getPackageManager().getResourcesForApplication(
                    activityInfo.applicationInfo);
        } catch (PackageManager.NameNotFoundException ex) {
            //ignore
        }

        if (res != null) {
            int iconRes = activityInfo.getIconResource();
            // An icon resource of 0 means the activity declares no icon, so the default is used.
            if (iconRes != 0) {
                return getFullIconWithRes(res, iconRes);
            }
        }

        return getFullResDefaultActivityIconWithSystem();

    }
}
