/*
 * Chooses which installed navigation app the rest of the program opens, keeps that choice in
 * shared preferences as Gson JSON, and builds launch, icon and place-search intents for it.
 * getApps narrows a fixed package list to the apps that are installed. A position in that narrowed
 * list is the numeric value that getNavigationValue offers and saveDefaultNavigation stores.
 * getDefaultNavigation reads the saved JSON, confirms the app is still installed, and otherwise
 * falls back to the first installed app and rewrites the preferences. Most intent builders go
 * through getDefaultNavigation, so each call queries the package manager again.
 */
package com.telvitor.navi;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telvitor.dashlinq.App;
import com.telvitor.notificationservice.NotificationService;
import com.telvitor.utils.ActivityUtils;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class NavigationUtil {

    public static final String TAG = "NavigationUtil";
    public static final String NAVIGATION_KEY = "key_navigation_default";

    public static final String UPDATE_NAVIGATION_WIDGET = "dashlinq.action.UPDATE_NAVIGATION_WIDGET";

    private static final String APP_GOOGLE_MAPS_PKG = "com.google.android.apps.maps";
    private static final String APP_SYGIC_PKG = "com.sygic.incar";
    private static final String APP_SYGIC_AURA_PKG = "com.sygic.aura";
    private static final String APP_TOMTOM_GPS_PKG = "com.tomtom.gplay.navapp";
    private static final String APP_SYGIC_GPS_PKG = "com.sygic.truck";
    private static final String APP_HERE_MAPS_PKG = "com.here.app.maps";
    private static final String APP_NAVIGON_PKG = "com.navigon.navigator_one";
    private static final String APP_WAZE_PKG = "com.waze";
    private static final String APP_NAVITEL_NAVI_PKG = "com.navitel";
    private static final String APP_YANDEX_NAVI_PKG = "ru.yandex.yandexnavi";
    private static final String APP_BAIDU_AUTO_PKG = "com.baidu.BaiduMap.auto";
    private static final String APP_BAIDU_PKG = "com.baidu.BaiduMap";
    private static final String APP_AMAP_AUTO_PKG = "com.autonavi.amapauto";

    private static final String NAVIGATION_APP_KEY = "key_navigation_app";
    private static final String UNKNOWN_APP_PACKAGE = "";

    /**
     * The order here sets the index of each installed app in getApps. For example, with only Waze
     * and Yandex installed, Waze is index 0 and Yandex is 1, whatever their positions in this
     * array.
     */
    private static final String[] SUPPORT_NAVIGATION_APPS = new String[]{
            APP_GOOGLE_MAPS_PKG,
            APP_HERE_MAPS_PKG,
            APP_WAZE_PKG,
            APP_NAVIGON_PKG,
            APP_TOMTOM_GPS_PKG,
            APP_SYGIC_PKG,
            APP_SYGIC_AURA_PKG,
            APP_SYGIC_GPS_PKG,
            APP_NAVITEL_NAVI_PKG,
            APP_YANDEX_NAVI_PKG,
            APP_BAIDU_AUTO_PKG,
            APP_BAIDU_PKG,
            APP_AMAP_AUTO_PKG
    };

    /**
     * A BitmapDrawable that has a bitmap returns that bitmap directly. Any other drawable is drawn
     * into a new ARGB_8888 bitmap at its intrinsic size. If either dimension is zero or negative,
     * as with a ColorDrawable that reports -1, the bitmap is 1x1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null)
            return null;
        else if (drawable instanceof BitmapDrawable) {
            if (((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color
        else
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This changes the bounds of the passed drawable as a side effect, so it fills the whole
        // canvas.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Throws NameNotFoundException when the package is not installed; getApps relies on that to
     * filter the list.
     */
    private static AppInfo getAppInfo(PackageManager packageManager, String pkg) throws PackageManager.NameNotFoundException {
        String title = packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString();
        return new AppInfo(title, pkg);
    }

    /**
     * A null context falls back to the application from App.get(); if that is also null the list
     * is empty. Uninstalled packages are skipped, so the result keeps the order of
     * SUPPORT_NAVIGATION_APPS.
     */
    private static List<AppInfo> getApps(Context context) {
        List<AppInfo> list = new ArrayList<AppInfo>();
        if (context == null) {
            Application application = App.get();
            if (application == null)
                return list;
            else
                context = application.getApplicationContext();
        }
        PackageManager packageManager = context.getPackageManager();
        for (String pkg : SUPPORT_NAVIGATION_APPS) {
            try {
                list.add(getAppInfo(packageManager, pkg));
            } catch (PackageManager.NameNotFoundException e) {
                // app is not installed
            }
        }
        return list;
    }

    /**
     * Never returns null. The result is the saved app if it is still installed, otherwise the
     * first installed app, otherwise an "unknown" entry with an empty package. The saved entry is
     * returned as deserialized, so its title is the one stored at save time. JSON that fails to
     * parse is logged and treated as no saved choice.
     */
    public static AppInfo getDefaultNavigation(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String savedNavigation = preferences.getString(NAVIGATION_APP_KEY, null);
        AppInfo defaultNavigation = null;
        if (!TextUtils.isEmpty(savedNavigation)) {
            Gson gson = new Gson();
            try {
                defaultNavigation = gson.fromJson(savedNavigation, AppInfo.class);
            } catch (Throwable e) {
                Logger.e(e.getMessage() + " AppInfo.class json: " + savedNavigation);
            }
        }
        List<AppInfo> list = getApps(context);
        // No usable saved choice. The first installed app becomes the default, and both the index
        // key and the JSON key are rewritten to point at index 0.
        if (defaultNavigation == null && list.size() > 0) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "set default Navi app: " + list.get(0));
            }

            // NAVIGATION_KEY holds the index as a string, in the same form as the entries returned
            // by getNavigationValue.
            preferences.edit().putString(NAVIGATION_KEY, "0").apply();
            saveDefaultNavigation(0);
            return list.get(0);
        }
        if (defaultNavigation != null) {
            for (AppInfo info : list) {
                if (info.mPkg.equals(defaultNavigation.mPkg)) {
                    if (Logger.DEBUG) {
                        Logger.d(TAG, "default Navi app: " + defaultNavigation.toString());
                    }
                    return defaultNavigation;
                }
            }
        }
        // The saved app is no longer installed. For example, if TomTom was saved but the installed
        // list is now [Google Maps, Waze], Google Maps is returned and stored as "0".
        if (list.size() > 0) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "set default Navi app: " + list.get(0));
            }
            preferences.edit().putString(NAVIGATION_KEY, "0").apply();
            saveDefaultNavigation(0);
            return list.get(0);
        }
        if (Logger.DEBUG) {
            Logger.d(TAG, "default Navi app is unknown");
        }
        // The empty package matches UNKNOWN_APP_PACKAGE, which getIntentNaviAppForCheckStart tests
        // for.
        return new AppInfo("unknown", "");
    }

    /**
     * Google Maps gets its free-navigation shortcut icon; any other app gets its application icon.
     * If the lookup fails, the result is null, so callers must handle a missing icon.
     */
    public static Drawable getDefaultNavigationIcon(Context context) {
        AppInfo defaultNavigation = getDefaultNavigation(context);
        Drawable icon = null;
        if (defaultNavigation.mPkg.equals(APP_GOOGLE_MAPS_PKG)) {
            icon = getIconDrivingShortcuts(context);
        } else {
            try {
                icon = App.get().getPackageManager().getApplicationIcon(defaultNavigation.mPkg);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return icon;
    }

    /**
     * Drive mode, checked only on KitKat and later, selects a URI without the "/?free=1" part;
     * otherwise the free-navigation form is used.
     */
    private static String getGoogleMapsParameters() {
        String param;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && NotificationService.isDriveMode()) {
            // starts in the drive mode
            param = "google.navigation:" + "mode=d&entry=fnls";
        } else {
            param = "google.navigation:/?free=1&mode=d&entry=fnls";
        }

        return param;
    }

    /**
     * Tries three lookups in order, each only if the one before found nothing: the explicit
     * free-nav shortcut activity as a launcher, any create-shortcut activity of Maps whose class
     * name contains "freenav", and finally the Maps launcher activity. Returns null when Maps is
     * not installed.
     */
    public static Drawable getIconDrivingShortcuts(Context context) {
        Drawable drawable = null;
        PackageManager pm = context.getPackageManager();
        AppIconCacheUtil appIconCache = new AppIconCacheUtil(context);

        // Look up the free-nav shortcut activity directly
        try {
            final ComponentName n = new ComponentName("com.google.android.apps.maps",
                    "com.google.android.apps.gmm.navigation.ui.freenav.shortcut.FreeNavCreateShortcutActivity");

            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(n);

            List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, 0);
            if (resolveInfo.size() > 0) {
                ResolveInfo r = resolveInfo.get(0);
                drawable = appIconCache.getFullResIcon(r);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        //If not, try to find it
        if (drawable == null) {
            // Only the activity class name is matched, so any Maps shortcut activity whose name
            // contains "freenav" is accepted.
            final Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            intent.setPackage("com.google.android.apps.maps");
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo re : resInfoList) {
                String textAction = re.activityInfo.name;
                if (null != textAction && textAction.contains("freenav")) {
                    drawable = appIconCache.getFullResIcon(re);
                    break;
                }
            }
        }

        //If not, get default LAUNCHER
        if (drawable == null) {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage("com.google.android.apps.maps");

            List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, 0);
            if (resolveInfo.size() > 0) {
                ResolveInfo r = resolveInfo.get(0);
                drawable = appIconCache.getFullResIcon(r);
            }
        }

        return drawable;
    }

    /**
     * For Google Maps, a VIEW intent with the drive URI is returned only if Maps can resolve it;
     * other apps use their launch intent. Any exception is printed and gives null.
     */
    public static Intent getIntentForStartDefaultApp(Context context) {
        Intent intent = null;
        AppInfo defaultNavigation = getDefaultNavigation(context);
        try {
            if (APP_GOOGLE_MAPS_PKG.equals(defaultNavigation.mPkg)) {
                String param = getGoogleMapsParameters();
                Intent tmpIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(param));

                tmpIntent.setPackage(APP_GOOGLE_MAPS_PKG);
                ComponentName cn = tmpIntent.resolveActivity(App.get().getPackageManager());
                if (cn != null)
                    intent = tmpIntent;
            } else {
                intent = App.get().getPackageManager().getLaunchIntentForPackage(defaultNavigation.mPkg);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * Returns null for the unknown default or on any exception. Otherwise it returns the plain
     * launch intent with animation disabled, which suits a check rather than a visible start.
     */
    public static Intent getIntentNaviAppForCheckStart(Context context) {
        AppInfo defaultNavigation = getDefaultNavigation(context);

        try {
            if (UNKNOWN_APP_PACKAGE.equals(defaultNavigation.mPkg))
                return null;

            Intent intent = App.get().getPackageManager().getLaunchIntentForPackage(defaultNavigation.mPkg);
            if (intent != null)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            return intent;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Builds a media search for the artist that only the given package can handle; the focus value
     * is a wildcard item type.
     */
    public static Intent getListenIntentByPattern(String artist, String navi) {
        new AppInfo("", navi);
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
        intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS,
                "vnd.android.cursor.item/*");
        intent.putExtra(SearchManager.QUERY, artist);
        intent.setPackage(navi);
        return intent;
    }

    public static Intent getNavigateIntentByPlace(Context context, String place) {
        return getNavigateIntentByPlace(context, place, null);
    }

    /**
     * The titles line up index by index with getNavigationValue, because both come from getApps in
     * the same order, provided the installed apps do not change between the two calls.
     */
    public static String[] getNavigationAppsTitle() {
        List<String> titles = new ArrayList<>();
        List<AppInfo> list = getApps(null);
        for (AppInfo el : list) {
            titles.add(el.mTitle);
        }

        return titles.toArray(new String[titles.size()]);
    }

    /**
     * Yields "0".."n-1" for n installed apps; these are the index strings that
     * saveDefaultNavigation receives.
     */
    public static String[] getNavigationValue() {
        String[] value = new String[getApps(null).size()];
        for (int i = 0; i < value.length; i++) {
            value[i] = String.valueOf(i);
        }
        return value;
    }

    /**
     * Compares only the intent's package, so an intent with no package set returns false.
     */
    public static boolean isGoogleMaps(Intent intent) {
        return APP_GOOGLE_MAPS_PKG.equals(intent.getPackage());
    }

    /**
     * value is an index into getApps. For example, 1 with [Google Maps, Waze] stores Waze as JSON.
     * An index past the end (such as 5 with three apps) writes null, which removes the saved
     * choice.
     */
    public static void saveDefaultNavigation(int value) {
        SharedPreferences preferences = App.get().getPref();
        SharedPreferences.Editor editor = preferences.edit();
        List<AppInfo> list = getApps(null);
        if (value < list.size()) {
            AppInfo defaultNavigation = list.get(value);
            Gson gson = new Gson();
            String s = gson.toJson(defaultNavigation);
            editor.putString(NAVIGATION_APP_KEY, s);
            editor.apply();
        } else {
            editor.putString(NAVIGATION_APP_KEY, null);
            editor.apply();
        }
    }

    /**
     * Returns early for a finishing or destroyed activity, so no app is launched from a dying
     * screen.
     */
    public static void startNavigationActivity(Context context) {
        // do nothing once the activity is finishing or destroyed
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }

        Intent navigationActivity = getIntentForStartDefaultApp(context);
        if (navigationActivity != null) {
            // setFlags replaces any flags already on the intent with NEW_TASK alone; NEW_TASK lets
            // a non-activity context start the app.
            navigationActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityUtils.startActivity(context, navigationActivity);
        }
    }

    /**
     * Overwrites the intent's data with the current drive-mode URI, so a reused Maps intent
     * follows the latest drive-mode state.
     */
    public static void updateParametersForGoogleMaps(Intent intent) {
        String param = getGoogleMapsParameters();
        intent.setData(Uri.parse(param));
    }

    /**
     * Gson serializes this class by field name, so renaming mTitle or mPkg would stop previously
     * saved JSON from matching. Every constructor call here leaves mIsDefault false.
     */
    public static final class AppInfo {

        private String mTitle;
        private String mPkg;
        private boolean mIsDefault;

        public String getTitle() {
            return mTitle;
        }

        @Override
        public String toString() {
            return "AppInfo{" +
                    "mTitle='" + mTitle + '\'' +
                    ", mPkg='" + mPkg + '\'' +
                    ", mIsDefault=" + mIsDefault +
                    '}';
        }

        /**
         * Null arguments become empty strings, so mPkg comparisons in this class never meet null
         * from this constructor.
         */
        private AppInfo(String title, String pkg) {
            this.mTitle = title != null ? title : "";
            this.mPkg = pkg != null ? pkg : "";
            this.mIsDefault = false;
        }
    }

    /**
     * A null or empty app uses the default navigation app; otherwise the given package is used as
     * is. The place is concatenated into the URI without encoding, so "Main St" gives
     * "google.navigation:q=Main St". Only the Yandex branch encodes it.
     */
    public static Intent getNavigateIntentByPlace(Context context, String place, String app) {
        Intent intent;
        AppInfo defaultNavigation;
        if (app == null || app.equals("")) {
            defaultNavigation = getDefaultNavigation(context);
        } else {
            defaultNavigation = new AppInfo("", app);
        }
        // Google Maps, Sygic Aura, Navitel and the unknown entry all fall to the default
        // google.navigation branch.
        switch (defaultNavigation.mPkg) {
            case APP_SYGIC_PKG:
            case APP_SYGIC_GPS_PKG:
            case APP_NAVIGON_PKG:
            case APP_HERE_MAPS_PKG:
            case APP_TOMTOM_GPS_PKG: {
                Uri uri = Uri.parse("google.navigation:q=" + place);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage(defaultNavigation.mPkg);
                break;
            }
            // No package is set here, so any app that handles the waze scheme can receive this
            // intent.
            case APP_WAZE_PKG: {
                String url = "waze://?q=" + place;
                Uri uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                break;
            }
            // appendQueryParameter encodes the place, unlike the other branches.
            case APP_YANDEX_NAVI_PKG: {
                Uri uri = Uri.parse("yandexnavi://map_search");
                uri = uri.buildUpon().appendQueryParameter("text", place).build();
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage(defaultNavigation.mPkg);
                break;
            }
            case APP_BAIDU_AUTO_PKG:
            case APP_BAIDU_PKG: {
                // The calling app's own package is passed as the source parameter, as the Baidu
                // and AMap URIs expect.
                String appSrc = context.getApplicationInfo().packageName;
                String navi = "baidumap://map/navi?query=" + place + "&src=" + appSrc;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(navi));
                intent.setPackage(defaultNavigation.mPkg);
                break;
            }
            case APP_AMAP_AUTO_PKG: {
                String appSrc = context.getApplicationInfo().packageName;
                String navi = "androidauto://keywordNavi?sourceApplication=" + appSrc + "&keywords=" + place;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(navi));
                intent.setPackage(defaultNavigation.mPkg);
                break;
            }
            // Google Maps and others
            default: {
                Uri uri = Uri.parse("google.navigation:q=" + place);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage(defaultNavigation.mPkg);
                break;
            }
        }
        return intent;
    }

}
