/*
 * Builds AppDetail and AppDetailSimple entries and fills them with labels, icons and intents taken
 * from the package manager or from plugin info. getAppsWithXml reads a layout asset chosen by the
 * Config product flags and turns each app element into an AppDetail with a type, package and
 * position. updateAppDetails finds the matching launcher or shortcut activity and hands it to the
 * AppDetail setData overload. The other setData overloads fill an AppDetailSimple from a
 * ResolveInfo or from a plugin.
 */
package com.telvitor.dashlinq.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.entity.AppDetail;
import com.telvitor.dashlinq.entity.AppDetailSimple;
import com.telvitor.dashlinq.entity.TYPE;
import com.telvitor.navi.AppIconCacheUtil;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppDetailsHelper {
    private static final String APP_KEY = "app";
    private static final String TYPE_KEY = "type";
    private static final String PACKAGE_KEY = "package";
    private static final String POSITION_KEY = "position";

    public static ArrayList<AppDetail> getAppsWithXml() {
        return getTemplateDataWithXml();
    }

    /**
     * Creates a new AppIconCacheUtil on the application object for each call and asks it for the
     * activity's full-resolution icon.
     */
    private static Drawable getIconByActivityInfo(ActivityInfo info) {
        return new AppIconCacheUtil(App.get()).getFullResIcon(info);
    }

    private static ArrayList<AppDetail> getTemplateDataWithXml() {
        final ArrayList<AppDetail> arrAppDetails = new ArrayList<>();
        InputStream in_s = null;
        try {
            // Picks one of four asset files. Within VLine builds the lite1 and lite2 layouts take
            // precedence; every non-VLine build reads apps_layout.xml.
            if (Config.isVLine()) {
                if (Config.isVLineLite1()) {
                    in_s = App.get().getAssets().open("vline_lite_apps_layout.xml");
                } else if (Config.isVLineLite2()) {
                    in_s = App.get().getAssets().open("vline_lite2_apps_layout.xml");
                } else {
                    in_s = App.get().getAssets().open("vline_apps_layout.xml");
                }
            } else {
                in_s = App.get().getAssets().open("apps_layout.xml");
            }
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // The InputStreamReader decodes with the platform default charset.
            parser.setInput(new InputStreamReader(in_s));
            // Each pass checks the current event and then advances with next(), so every event is
            // visited once until END_DOCUMENT.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(APP_KEY)) {
                    String name = parser.getAttributeValue(null, PACKAGE_KEY);
                    TYPE type = TYPE.get(parser.getAttributeValue(null, TYPE_KEY));
                    // A missing or empty position attribute leaves 0. A non-numeric value throws
                    // NumberFormatException, which the outer catch logs, ending the parse with
                    // only the apps read so far.
                    int position = 0;
                    final String positionStr = parser.getAttributeValue(null, POSITION_KEY);
                    if (!TextUtils.isEmpty(positionStr)) {
                        position = Integer.parseInt(positionStr);
                    }
                    final AppDetail appDetail = new AppDetail(type, name, position);
                    if (Config.isVLine()) {
                        // On VLine version V2_O the a2dpsink entry is renamed to the a2dpsink2
                        // package. On every VLine build the PluginID.FINDMYCAR package entry is
                        // dropped.
                        if (Config.getVLineVersion() == Config.VLINE_VERSION.V2_O && appDetail.getPkg().equals("com.telvitor.plugin.a2dpsink")) {
                            appDetail.setName("com.telvitor.plugin.a2dpsink2");
                        }
                        if (!PluginID.FINDMYCAR.mPackage.equals(appDetail.getPkg())) {
                            arrAppDetails.add(appDetail);
                        }
                    } else {
                        arrAppDetails.add(appDetail);
                    }
                }
                parser.next();
            }
        } catch (Throwable th) {
            Logger.e(AppDetailsHelper.class.getSimpleName(), th.getMessage(), th);
        } finally {
            // The asset stream is closed whether or not parsing succeeded, and a failed close is
            // only logged.
            try {
                if (in_s != null) {
                    in_s.close();
                }
            } catch (IOException e) {
                Logger.e(AppDetailsHelper.class.getSimpleName(), e.getMessage(), e);
            }
        }
        return arrAppDetails;
    }

    /**
     * Copies the plugin's name, package and icon resource, wraps its bitmap in a BitmapDrawable
     * built with the context's resources, and marks the entry as TYPE_PLUGIN.
     */
    public static void setData(Context context, IPluginManager.IPluginInfo item, AppDetailSimple appDetail) {
        appDetail.mLabel = item.getName();
        appDetail.mName = item.getPackage();
        appDetail.mIconRes = item.getIconRes();
        appDetail.mIconDrawable = new BitmapDrawable(context.getResources(), item.getIconBitmap());
        appDetail.mType = TYPE.TYPE_PLUGIN;
    }

    /**
     * Refreshes the title, name, icon and, for shortcuts, the intent from the first matching
     * resolved activity. Apps are matched by package name among launcher activities; shortcuts are
     * matched by activity class name among ACTION_CREATE_SHORTCUT handlers. With no match, or with
     * any other type, the entry stays as it was.
     */
    public static void updateAppDetails(Context context, AppDetail appDetail) {
        if (appDetail == null || context == null) {
            return;
        }
        final PackageManager packageManager = context.getPackageManager();
        switch (appDetail.getType()) {
            case TYPE_APP: {
                final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                final List<ResolveInfo> applications = packageManager.queryIntentActivities(mainIntent, 0);

                for (ResolveInfo application : applications) {
                    if (application.activityInfo.packageName.equals(appDetail.getPkg())) {
                        setData(packageManager, application, appDetail);
                        break;
                    }
                }
                break;
            }
            case TYPE_SHORTCUT: {
                final Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                final List<ResolveInfo> applications = packageManager.queryIntentActivities(intent, 0);

                for (ResolveInfo application : applications) {
                    if (application.activityInfo.name.equals(appDetail.getPkg())) {
                        setData(packageManager, application, appDetail);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Fills an AppDetailSimple according to its current mType. A shortcut gets the activity class
     * name as mName and an explicit ACTION_CREATE_SHORTCUT intent for that component, while an app
     * gets its package name. Any other type is left untouched, and icons come straight from
     * loadIcon.
     */
    public static void setData(PackageManager packageManager, ResolveInfo application, AppDetailSimple appDetail) {
        if (appDetail.mType == TYPE.TYPE_SHORTCUT) {
            appDetail.mLabel = application.loadLabel(packageManager).toString();
            appDetail.mName = application.activityInfo.name;
            appDetail.mIconDrawable = application.activityInfo.loadIcon(packageManager);

            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
            intent.setComponent(new ComponentName(application.activityInfo.packageName, application.activityInfo.name));
            appDetail.mIntent = intent;
            appDetail.mType = TYPE.TYPE_SHORTCUT;
        } else if (appDetail.mType == TYPE.TYPE_APP) {
            appDetail.mLabel = application.loadLabel(packageManager).toString();
            appDetail.mName = application.activityInfo.packageName;
            appDetail.mIconDrawable = application.activityInfo.loadIcon(packageManager);
            appDetail.mType = TYPE.TYPE_APP;
        }
    }

    /**
     * Same mapping as for AppDetailSimple, except that icons come from the full-resolution cache
     * and only the shortcut branch sets an intent.
     */
    public static void setData(PackageManager packageManager, ResolveInfo application, AppDetail appDetail) {
        if (appDetail.getType() == TYPE.TYPE_SHORTCUT) {
            appDetail.setTitle(application.loadLabel(packageManager).toString());
            appDetail.setName(application.activityInfo.name);

            appDetail.setIcon(getIconByActivityInfo(application.activityInfo));

            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
            intent.setComponent(new ComponentName(application.activityInfo.packageName, application.activityInfo.name));
            appDetail.setIntent(intent);
        } else if (appDetail.getType() == TYPE.TYPE_APP) {
            appDetail.setTitle(application.loadLabel(packageManager).toString());
            appDetail.setName(application.activityInfo.packageName);

            appDetail.setIcon(getIconByActivityInfo(application.activityInfo));
        }
    }
}
