/*
 * Static helpers for Android code: hit-testing points against views, display size and density
 * conversions, bitmap and drawable loading with fallbacks, reading and writing system brightness,
 * time formatting, device and network checks, and receiver registration. Most of them catch
 * failures and return a default such as 0, false, null or an empty string instead of throwing.
 */
package com.telvitor.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Утилитные статичные методы
 */
@SuppressWarnings("deprecation")
public class Utils {

    /**
     * Tests a point given in screen coordinates against the view's on-screen rectangle, with edges
     * counted as inside; a null view is outside. For a view at (100, 200) sized 50×30, x 150 and y
     * 230 are inside, while x 151 is not.
     */
    public static boolean isPointInView(View v, float x, float y) {
        int[] xy = new int[2];

        if (v != null) {
            v.getLocationOnScreen(xy);
        } else {
            return false;
        }
        return !(xy[0] > x || x > xy[0] + v.getWidth() || xy[1] > y || y > xy[1] + v.getHeight());
    }

    /**
     * Dialog click handler that tries to open developer settings under two action names, then the
     * application settings screen. If no activity handles any of them, it shows a toast asking the
     * user to open settings.
     */
    private static DialogInterface.OnClickListener mDialogListener = new DialogInterface.OnClickListener() {

        private Context mCtx;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                mCtx.startActivity(new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
            } catch (android.content.ActivityNotFoundException anfe) {
                try {
                    mCtx.startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
                } catch (android.content.ActivityNotFoundException anfe2) {
                    try {
                        mCtx.startActivity(new Intent("android.settings.APPLICATION_SETTINGS"));
                    } catch (android.content.ActivityNotFoundException anfe3) {
                        ViewUtils.showToast(mCtx, "Please open device settings to disable it");
                    }
                }
            }
        }
    };

    public static boolean pointInView(View localView,
                                      float localX, float localY, float slop) {
        // Checks local coordinates, relative to the view's own top-left corner, widened by slop on
        // every side: width 100 with slop 8 accepts x from -8 up to but not including 108.
        return localX >= -slop && localY >= -slop && localX < ((localView.getWidth() + slop))
                && localY < ((localView.getHeight() + slop));
    }

    public static Bitmap getBitmapFromResources(Context context, int drawableRes) {
        Resources resources = context.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes first at 32-bit colour without density scaling, so the bitmap keeps the
        // resource's pixel size.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        Bitmap bm = getBitmapFromResources(resources, drawableRes, options);

        // If that decode fails, it retries with default options and, as a last resort, creates a
        // 1×1 bitmap, so this method does not return null.
        if (bm == null) {
            bm = getBitmapFromResources(resources, drawableRes, null);

            if (bm == null) {
                bm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        }

        return bm;
    }

    /**
     * Removes the listener from the view's tree observer; a null view or listener does nothing.
     */
    public static void removeOnGlobalLayoutListenerForTheView(View viewTreeObserver, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (viewTreeObserver != null && listener != null) {
            if (viewTreeObserver.getViewTreeObserver() != null) {
                viewTreeObserver.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }
        }
    }

    /**
     * Returns the default display's width in pixels, the same value getDisplayWidth gives, or 0
     * when no window manager is available.
     */
    public static int getDisplaySize(Context ctx) {
        int size = 0;
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            size = point.x;
        }

        return size;
    }

    public static int getDisplayWidth(Context ctx) {
        int width = 0;
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            width = point.x;
        }
        return width;
    }

    public static int getDisplayHeight(Context ctx) {
        int height = 0;
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            height = point.y;
        }
        return height;
    }

    public static int dpToPix(Context ctx, float px) {
        // Multiplies by the display density and truncates: 16 at density 2.75 gives 44.
        return (int) (px * ctx.getResources().getDisplayMetrics().density);
    }

    public static double getAngleLine(float center_x, float center_y, float new_center_x, float new_center_y) {
        // Angle of the line from the first point to the second, in degrees from -180 to 180;
        // screen y grows downward, so (0,0) to (0,10) gives 90.
        return Math.toDegrees(Math.atan2(new_center_y - center_y, new_center_x - center_x));
    }

    public static String getPkgDefaultLauncher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        // Resolves the activity that handles the home intent; an empty string is returned when the
        // result carries no activity info.
        String pkg = res.activityInfo == null ? "" : res.activityInfo.packageName;
        if (Logger.DEBUG) {
            Logger.e("current_launcher", pkg);
        }
        return pkg;
    }

    public static StateListDrawable makeSelector(Context ctx, int defaultId, int selectedId) {
        StateListDrawable res = new StateListDrawable();
        // StateListDrawable uses the first entry whose states all match, so order matters.
        // Pressed, selected and enabled views all get selectedId, and the empty set at the end
        // catches the rest, so defaultId shows only for a disabled view that is neither pressed
        // nor selected.
        res.addState(new int[]{android.R.attr.state_pressed}, getDrawable(ctx, selectedId));
        res.addState(new int[]{android.R.attr.state_selected}, getDrawable(ctx, selectedId));
        res.addState(new int[]{android.R.attr.state_enabled}, getDrawable(ctx, selectedId));
        res.addState(new int[]{}, getDrawable(ctx, defaultId));
        return res;
    }

    public static Bitmap getBitmapFromResources(Resources resource, int drawableRes, BitmapFactory.Options options) {
        Bitmap bm = null;
        try {
            // Any Throwable from decoding, including running out of memory, is logged and turns
            // into a null return.
            bm = BitmapFactory.decodeResource(resource, drawableRes, options);
        } catch (Throwable e) {
            Logger.e("getBitmapFromResources", e.getMessage(), e);
        }
        return bm;
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    @Nullable
    public static InputStream getInputStream(@NonNull Context context, @NonNull Uri uri) {
        // Returns null when the content resolver cannot open the URI; the caller owns any returned
        // stream and must close it.
        @Nullable InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    public static boolean isTablet(Context context) {
        // Masks the screen size bits; large and xlarge both compare at or above large, so both
        // count as tablets.
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isRTL(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static String deleteLastSeparator(String path) {
        // Strips only one trailing slash: "a/b//" becomes "a/b/".
        if (path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    public static int getViewXLocationOnScreen(View view) {
        int[] pos = new int[2];
        if (view != null) {
            view.getLocationOnScreen(pos);
        }
        return pos[0];
    }

    public static int getViewYLocationOnScreen(View view) {
        int[] pos = new int[2];
        if (view != null) {
            view.getLocationOnScreen(pos);
        }
        return pos[1];
    }

    public static float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // Divides by the font-scaled density: 42 px at a scaled density of 3.0 gives 14 sp.
        return px / scaledDensity;
    }

    public static int resolveColor(Context context, @AttrRes int key) {
        // Reads one theme attribute as a color, giving 0 when it is not set; the TypedArray must
        // be recycled after reading.
        TypedArray a = context.obtainStyledAttributes(new int[]{key});
        int result = a.getColor(0, 0);
        a.recycle();
        return result;
    }

    public static StringBuffer makeTrackNumberString(final int trackNumber, final int currentTrack) {
        StringBuffer trackNumberString = new StringBuffer();
        // The first value is shifted from zero-based by adding 1, and the second is appended
        // unchanged: (0, 12) gives "1/12".
        trackNumberString.append(trackNumber + 1).append("/").append(currentTrack);
        return trackNumberString;
    }

    public static String getStringByUnixTimestamp(int UNIX) {
        SimpleDateFormat date =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar calendar = Calendar.getInstance();
        // Seconds are widened to long before multiplying by 1000, because the int product
        // overflows for any value above 2,147,483. The date is formatted in the default time zone
        // with US-locale digits.
        calendar.setTimeInMillis((long) UNIX * 1000);
        return date.format(calendar.getTime());
    }

    public static int getCurrentTimeUnixTimestamp() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Uses the system resources' density rather than a context's, and truncates: 45 px at
        // density 2.0 gives 22 dp.
        return (int) (px / (displayMetrics.density));
    }

    private static int getSystemBrightnessLevel(final Context context) {
        int level = 0;
        try {
            // Reads the 0–255 system brightness; 0 is returned when the setting is missing.
            level = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e1) {
            e1.printStackTrace();
        }
        return level;
    }

    public static int calcBrightnessBasedOnSliderValue(final int min, final int max, final int curValue) {
        // Maps a slider value in [min, max] onto 0–255 and raises the result to at least 10. With
        // min 0 and max 100, 50 gives 127, and 2 gives 5, which is raised to 10.
        int brightness = (int) ((curValue - min) / ((max - min) / 255f));
        brightness = brightness <= 10 ? 10 : brightness;
        return brightness;
    }

    public static int calsSliderPosBasedOnSysBrightness(final Context context, final int min, final int max) {
        // Multiplies the system level by (max - min) / 255: with min 0, max 100 and level 127, the
        // slider position is 49.
        return (int) ((max - min) / 255f * Utils.getSystemBrightnessLevel(context));
    }

    public static String getPkgRunApp(Context context) {
        String pkg = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // Takes the first entry of the running process list as the result; null is returned
            // only when no ActivityManager is available.
            List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
            if (Logger.DEBUG) {
                Logger.e("current_app", procInfos.get(0).processName);
            }
            pkg = procInfos.get(0).processName;
        }
        return pkg;
    }

    public static String getCurrentTime(String format) {
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
        return df.format(new Date());
    }

    public static boolean hasMicrophone(Context context) {
        PackageManager pmanager = context.getPackageManager();
        return pmanager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public static int dpToPix(Context context, int px) {
        return (int) (px * context.getResources().getDisplayMetrics().density);
    }

    public static void killProcess() {
        // Kills the current process at once, so nothing after this call runs in it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void setViewBackground(View v, Drawable d) {
        v.setBackground(d);
    }

    public static String getVersionName(final Context context) {
        String versionCode = "";
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            Logger.e("version code", e.getMessage(), e);
        }
        return versionCode;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean setSystemBrightnessLevel(Activity activity, Context context, int brightness) {
        boolean isBrightnessSet;
        // Switches to manual brightness mode first, because automatic mode would keep adjusting
        // the screen instead of holding the written value. Writing system settings needs the
        // write-settings permission, and these calls do not catch a refusal.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        isBrightnessSet = Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
        // Notifies observers of the brightness setting's URI, so listeners see the new value.
        context.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
        if (activity != null && !activity.isFinishing()) {
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            // Also sets the activity window's own brightness, scaled from 0–255 to 0–1, so the
            // change shows at once: 255 gives 1.0 and 128 gives about 0.502. The return value
            // reflects only the system brightness write.
            layoutParams.screenBrightness = (float) brightness * (1f / 255f);
            activity.getWindow().setAttributes(layoutParams);
        }
        return isBrightnessSet;
    }

    public static void setVisibilityParentView(View view, int invisible) {
        ViewParent viewParent = view.getParent();
        // Only a ViewGroup parent is changed; any other parent, or none, leaves nothing changed.
        if (viewParent instanceof ViewGroup) {
            ((View) viewParent).setVisibility(invisible);
        }
    }

    /**
     * Checks if the there is connection
     * to internet
     *
     * @return true if there is connection to internet and false otherwise
     */
    public static boolean checkNetworkConnection(Context ctx) {
        boolean isConnected = false;
        ConnectivityManager cManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cManager != null) {
            NetworkInfo lNetInfo = cManager.getActiveNetworkInfo();

            // True only when an active network exists and reports itself connected; this does not
            // test whether remote hosts can be reached.
            if (lNetInfo != null && lNetInfo.isConnected()) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isActivityFinishingOrDestroyed(Context context) {
        boolean activityFinishingOrDestroyed = false;
        // Contexts that are not activities always count as neither finishing nor destroyed.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                activityFinishingOrDestroyed = true;
            }
        }
        return activityFinishingOrDestroyed;
    }

    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        try {
            if (view.getBackground() != null) {
                // Clearing the background's callback stops the drawable from referencing the view;
                // children are handled depth-first before the group removes them.
                view.getBackground().setCallback(null);
            }
            // AdapterView is skipped because its removeAllViews throws
            // UnsupportedOperationException, so its children are not visited either.
            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                try {
                    ((ViewGroup) view).removeAllViews();
                } catch (UnsupportedOperationException e) {
                    // ignore exception if for some reasons we cannot remove views
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void requestNoIcon(Activity activity) {
        // Hides the home icon in the action bar; a null activity or a missing action bar does
        // nothing, and errors from the call are printed and ignored.
        if (activity != null && activity.getActionBar() != null) {
            try {
                activity.getActionBar().setDisplayShowHomeEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setImageViewAlpha(ImageView imageView, float alpha) {
        if (imageView == null) {
            return;
        }
        // Converts a 0–1 alpha to 0–255 and truncates: 0.5 gives 127.
        imageView.setImageAlpha((int) (alpha * 255));
    }

    public static boolean isPointInView(View view, MotionEvent event) {
        // Passes the event's getX and getY unchanged to the screen-coordinate check above.
        return isPointInView(view, event.getX(), event.getY());
    }

    public static boolean isPointInView(View view, MotionEvent event, int touchAreaPx) {
        if (view == null) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        // Shifts the left edge so only the rightmost strip, touchAreaPx wide, counts: a view at
        // screen x 100 with width 200 and touchAreaPx 40 accepts x from 260 to 300.
        pos[0] = pos[0] + (view.getWidth() - touchAreaPx);

        return !(pos[0] > x || x > pos[0] + touchAreaPx || pos[1] > y || y > pos[1] + view.getHeight());
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Unregisters first, so calling this again with the same receiver does not leave it
        // registered twice; any registration failure is swallowed.
        unregisterReceiver(context, receiver);
        try {
            context.registerReceiver(receiver, filter);
        } catch (Exception ignored) {
        }
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored so this can be called at any time.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
