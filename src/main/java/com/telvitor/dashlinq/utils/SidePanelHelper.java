/*
 * Builds and pushes icon layouts for a five-slot side panel held by the NavigationBarSettings of
 * the VLineManager singleton, and routes selected-slot clicks and voice requests to
 * SystemPanelController. Each layout method fills slots 0 to 4 with an image, an action code from
 * the BUTTON_* constants, a boolean flag and system flags, then calls prepareToApplyImages and
 * applyImages; applyPanelByMode picks the layout from a PanelMode. Icons come from app resources
 * or the plugin icon and are rasterised or shrunk to the panel button size, which is cached in
 * sPanelIconSize. The static KeyboardVisible flag decides whether slot 4 shows microphone or back,
 * and whether continueWithVoiceSearch diverts to a panel click. Layout changes are announced
 * through an application-wide broadcast whose action is UPDATE_SIDE_PANEL_ACTION.
 */
package com.telvitor.dashlinq.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.Pair;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.WeatherActivity;
import com.telvitor.dashlinq.ui.helpers.SystemPanelController;
import com.telvitor.navi.NavigationUtil;
import com.telvitor.utils.ActivityUtils;
import com.telvitor.vline.VLineManager;
import com.telvitor.vline.navbar.NavigationBarSettings;

public class SidePanelHelper {
    /**
     * Action codes passed to setBtnXImg with each slot image. processClickBySidePanel also uses
     * the values 1 to 4 as slot numbers in its case labels, so renumbering these constants changes
     * which selected slot each case matches.
     */
    public static final int BUTTON_NO_ACTION = 0;
    public static final int BUTTON_PLUGIN    = 1;
    public static final int BUTTON_WEATHER   = 2;
    public static final int BUTTON_NAVIGATION = 3;
    public static final int BUTTON_MICROPHONE = 4;

    public static final int BUTTON_HOME = 5;

    public static final int BUTTON_SETTINGS = 6;
    public static final int BUTTON_PLAYER   = 7;
    public static final int BUTTON_BACK   = 8;

    /**
     * Read only when a layout method runs, so setting it through updateKeyboardVisibility does not
     * redraw the panel. Slot 4 switches between mic and back only on the next apply call.
     */
    public static boolean KeyboardVisible = false;

    /**
     * The same action string serves as the filter in registerChangesObserver and as the intent in
     * sendEventNotifySidePanel, so senders and receivers stay matched.
     */
    public static final String UPDATE_SIDE_PANEL_ACTION = "update_panel";

    public static void updateKeyboardVisibility(boolean isKeyboardVisible){
        KeyboardVisible = isKeyboardVisible;
    }


    public static void clearSelectionOnSidePanel(final Context context) {
    }

    /**
     * Screen states that applyPanelByMode maps to layouts. DEFAULT and SETTINGS produce identical
     * layouts, and WEATHER and VOICE both reduce to the home-only layout.
     */
    public enum PanelMode {
        LAUNCHER,
        PLAYER,
        VOICE,
        WEATHER,
        PLUGIN,
        BACKGROUND,
        DEFAULT,
        SETTINGS
    }

    /**
     * Zero means the size has not been read yet. After the first read, the value comes from the
     * resources of whichever context called first and is kept for the life of the process.
     */
    private static int sPanelIconSize;

    private static int getPanelButtonSize(Context context) {
        if (sPanelIconSize == 0) {
            sPanelIconSize = context.getResources().getDimensionPixelSize(R.dimen.vline_panel_button_size);
        }
        return sPanelIconSize;
    }

    /**
     * Tries three sources in order. First the plugin bitmap, shrunk to button size, or the
     * unscaled bitmap if scaling gave null. Next the plugin resource id, unless it is -1. Last the
     * default player icon. If every step yields null, the BitmapDrawable is built around a null
     * bitmap.
     */
    private static Drawable getPlayerDrawable(final Context context) {
        final Pair<Integer, Bitmap> playerIcon = PluginUtils.getPluginIcon();
        Bitmap icon = null;
        if (playerIcon.second != null) {
            icon = scaleBitmap(playerIcon.second, getPanelButtonSize(context));
            if (icon == null) {
                icon = playerIcon.second;
            }
            // scaleBitmap returns null for a recycled bitmap, and the line above then puts that
            // same recycled bitmap back. For example, a recycled plugin bitmap gives null, then
            // the recycled original, and this check fails, so icon is cleared and the resource
            // path is tried.
            if (!icon.isRecycled()) {
                return new BitmapDrawable(context.getResources(), icon);
            }
            icon = null;
        }

        final int iconRes = playerIcon.first;
        if (iconRes != -1) {
            icon = getScaledBitmapFromDrawable(context, iconRes);
        }

        if (icon == null) {
            icon = getScaledBitmapFromDrawable(context, PluginUtils.getDefaultPlayerIcon());
        }

        return new BitmapDrawable(context.getResources(), icon);
    }

    /**
     * Returns the slot index reported by NavigationBarSettings, or -1 when the side panel is
     * disabled in Config or no VLineManager instance exists.
     */
    public static int getSelectedButtonIndex() {
        if (Config.isAllowedSidePanel()) {
            final VLineManager vlineManager = VLineManager.getInstance();
            if (vlineManager != null) {
                return vlineManager.getNavigationBarSettings().getSelectedBtn();
            }
        }
        return -1;
    }

    public static boolean isSelectedSidePanel() {
        return getSelectedButtonIndex() >= 0;
    }

    /**
     * Sends the extraData of the currently selected slot as a click event. It returns true
     * whenever a selection exists (index 0 or more), even for an index with no case, in which case
     * nothing is sent. It returns false when there is no selection, the panel is disabled or there
     * is no manager.
     */
    public static boolean processClickBySidePanel(final Context context) {
        if (Config.isAllowedSidePanel()) {
            final VLineManager vLineManager = VLineManager.getInstance();
            if (vLineManager != null) {
                final int selectedBtn = vLineManager.getNavigationBarSettings().getSelectedBtn();
                if (selectedBtn >= 0) {
                    switch (selectedBtn) {
                        // Case 0 is written as a literal, while cases 1 to 4 reuse the BUTTON_*
                        // action constants as slot numbers.
                        case 0: {
                            SystemPanelController.sendSidePanelClickEvent(selectedBtn,
                                    vLineManager.getNavigationBarSettings()
                                            .getBtn0(true).extraData, context);
                            break;
                        }
                        case BUTTON_PLUGIN: {
                            SystemPanelController.sendSidePanelClickEvent(selectedBtn,
                                    vLineManager.getNavigationBarSettings().getBtn1(true).extraData, context);
                            break;
                        }
                        case BUTTON_WEATHER: {
                            SystemPanelController.sendSidePanelClickEvent(selectedBtn,
                                    vLineManager.getNavigationBarSettings().getBtn2(true).extraData, context);
                            break;
                        }
                        case BUTTON_NAVIGATION: {
                            SystemPanelController.sendSidePanelClickEvent(selectedBtn,
                                    vLineManager.getNavigationBarSettings().getBtn3(true).extraData, context);
                            break;
                        }
                        case BUTTON_MICROPHONE: {
                            SystemPanelController.sendSidePanelClickEvent(selectedBtn,
                                    vLineManager.getNavigationBarSettings().getBtn4(true).extraData, context);
                            break;
                        }
                    }
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * A true result tells the caller to carry on with its own voice search. When the keyboard is
     * showing and the panel is available, a microphone click carrying slot 4's extraData is sent
     * instead, and false is returned.
     */
    public static boolean continueWithVoiceSearch(final Context context) {
        if (!KeyboardVisible) {
            return true;
        }

        if (Config.isAllowedSidePanel()) {
            final VLineManager vLineManager = VLineManager.getInstance();
            if (vLineManager != null) {
                SystemPanelController.sendSidePanelClickEvent(BUTTON_MICROPHONE,
                        vLineManager.getNavigationBarSettings().getBtn4(true).extraData, context);
                return false;
            }
        }
        return true;
    }

    /**
     * Registers on the application context so the receiver is not tied to an activity.
     * unregisterObserver must be given the same receiver and also uses the application context. An
     * IllegalArgumentException from registration is swallowed.
     */
    public static void registerChangesObserver(final Context context, final BroadcastReceiver receiver) {
        try {
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(UPDATE_SIDE_PANEL_ACTION));
        } catch (IllegalArgumentException e) {
            // ignored
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; that
     * exception is swallowed here, so calling this twice is harmless.
     */
    public static void unregisterObserver(final Context context, final BroadcastReceiver receiver) {
        try {
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // ignored
        }
    }

    /**
     * The broadcast carries only the action, with no extras, so receivers must re-read state such
     * as getSelectedButtonIndex themselves.
     */
    public static void sendEventNotifySidePanel(final Context context) {
        context.getApplicationContext().sendBroadcast(new Intent(UPDATE_SIDE_PANEL_ACTION));
    }

    public static void startNavigation(final Context context) {
        NavigationUtil.startNavigationActivity(context);
    }

    /**
     * Returns without starting WeatherActivity when the context is an Activity that is finishing.
     * Any other kind of context always starts it.
     */
    public static void startWeather(final Context context) {
        if (context instanceof Activity) {
            Activity _context = (Activity) context;
            if (_context.isFinishing()) {
                return;
            }
        }

        final Intent intent = new Intent(context, WeatherActivity.class);
        ActivityUtils.startActivity(context, intent);
    }

    /**
     * Lite layout: home, weather, player, then slots 3 and 4 as transparent ColorDrawables with
     * BUTTON_NO_ACTION and the flag true. Full layout: home, weather, player, navigation, then mic
     * or back depending on KeyboardVisible.
     */
    public static void applyDefaultSidePanel(final Context context) {
        if (Config.isAllowedSidePanelIcons()) {
            final VLineManager vLineManager = VLineManager.getInstance();
            if (vLineManager != null) {
                final NavigationBarSettings navigationBarSettings = vLineManager.getNavigationBarSettings();

                if (Config.isVLineLite()) {
                    navigationBarSettings.setBtn0Img(NavigationBarSettings.SYS_ICON_HOME, BUTTON_HOME, false, 0);
                    navigationBarSettings.setBtn1Img(buildButtonImage(context, R.drawable.ic_cloud_white_24dp),
                            BUTTON_WEATHER, false, 0);

                    // Only the player slot carries SYSTEM_FLAG_IS_MEDIA, in every layout that sets
                    // it.
                    navigationBarSettings.setBtn2Img(getPlayerDrawable(context), BUTTON_PLAYER, false, NavigationBarSettings.SYSTEM_FLAG_IS_MEDIA);

                    navigationBarSettings.setBtn3Img(new ColorDrawable(0),
                            BUTTON_NO_ACTION, true, 0);
                    navigationBarSettings.setBtn4Img(new ColorDrawable(0),
                            BUTTON_NO_ACTION, true, 0);
                } else {
                    navigationBarSettings.setBtn0Img(NavigationBarSettings.SYS_ICON_HOME, BUTTON_HOME, false, 0);
                    navigationBarSettings.setBtn1Img(buildButtonImage(context, R.drawable.ic_cloud_white_24dp),
                            BUTTON_WEATHER, false, 0);

                    navigationBarSettings.setBtn2Img(getPlayerDrawable(context), BUTTON_PLAYER, false, NavigationBarSettings.SYSTEM_FLAG_IS_MEDIA);
                    navigationBarSettings.setBtn3Img(buildButtonImage(context, R.drawable.ic_navigation_white_24dp),
                            BUTTON_NAVIGATION, false, 0);
                    if(!KeyboardVisible) {
                        navigationBarSettings.setBtn4Img(NavigationBarSettings.SYS_ICON_MIC, BUTTON_MICROPHONE, false, 0);
                    }else{
                        navigationBarSettings.setBtn4Img(NavigationBarSettings.SYS_ICON_BACK, BUTTON_BACK, false, 0);
                    }
                }

                // Every layout method sets its slot images first, then calls prepareToApplyImages,
                // then applyImages with a null second argument.
                navigationBarSettings.prepareToApplyImages();
                navigationBarSettings.applyImages(context, null);
            }
        }
    }

    /**
     * Same as the default layout, except that slot 0 holds the menu icon with BUTTON_SETTINGS
     * instead of the home icon.
     */
    public static void applyLauncherSidePanel(final Context context) {
        if (Config.isAllowedSidePanelIcons()) {
            final VLineManager vLineManager = VLineManager.getInstance();
            if (vLineManager != null) {
                final NavigationBarSettings navigationBarSettings = vLineManager.getNavigationBarSettings();

                if (Config.isVLineLite()) {
                    navigationBarSettings.setBtn0Img(buildButtonImage(context, R.drawable.ic_menu_white_24dp),
                            BUTTON_SETTINGS, false, 0);
                    navigationBarSettings.setBtn1Img(buildButtonImage(context, R.drawable.ic_cloud_white_24dp),
                            BUTTON_WEATHER, false, 0);

                    navigationBarSettings.setBtn2Img(getPlayerDrawable(context), BUTTON_PLAYER, false, NavigationBarSettings.SYSTEM_FLAG_IS_MEDIA);

                    navigationBarSettings.setBtn3Img(new ColorDrawable(0),
                            BUTTON_NO_ACTION, true, 0);
                    navigationBarSettings.setBtn4Img(new ColorDrawable(0),
                            BUTTON_NO_ACTION, true, 0);
                } else {
                    navigationBarSettings.setBtn0Img(buildButtonImage(context, R.drawable.ic_menu_white_24dp),
                            BUTTON_SETTINGS, false, 0);
                    navigationBarSettings.setBtn1Img(buildButtonImage(context, R.drawable.ic_cloud_white_24dp),
                            BUTTON_WEATHER, false, 0);

                    navigationBarSettings.setBtn2Img(getPlayerDrawable(context), BUTTON_PLAYER, false, NavigationBarSettings.SYSTEM_FLAG_IS_MEDIA);
                    navigationBarSettings.setBtn3Img(buildButtonImage(context, R.drawable.ic_navigation_white_24dp),
                            BUTTON_NAVIGATION, false, 0);
                    if(!KeyboardVisible) {
                        navigationBarSettings.setBtn4Img(NavigationBarSettings.SYS_ICON_MIC, BUTTON_MICROPHONE, false, 0);
                    }else{
                        navigationBarSettings.setBtn4Img(NavigationBarSettings.SYS_ICON_BACK, BUTTON_BACK, false, 0);
                    }
                }

                navigationBarSettings.prepareToApplyImages();
                navigationBarSettings.applyImages(context, null);
            }
        }
    }

    /**
     * Clears slots 1 to 4 and shows only home in slot 0.
     */
    public static void applyWeatherSidePanel(final Context context) {
        applyHomeIcon(context);
    }

    /**
     * Like the default layout, but slot 1 shows the menu icon with BUTTON_SETTINGS in place of
     * weather.
     */
    public static void applyPluginSidePanel(final Context context) {
        if (Config.isAllowedSidePanelIcons()) {
            final VLineManager vLineManager = VLineManager.getInstance();
            if (vLineManager != null) {
                final NavigationBarSettings navigationBarSettings = vLineManager.getNavigationBarSettings();
                if (Config.isVLineLite()) {
                    navigationBarSettings.setBtn0Img(NavigationBarSettings.SYS_ICON_HOME, BUTTON_HOME, false, 0);
                    navigationBarSettings.setBtn1Img(buildButtonImage(context, R.drawable.ic_menu_white_24dp),
                            BUTTON_SETTINGS, false, 0);

                    navigationBarSettings.setBtn2Img(getPlayerDrawable(context), BUTTON_PLAYER, false, NavigationBarSettings.SYSTEM_FLAG_IS_MEDIA);

                    navigationBarSettings.setBtn3Img(new ColorDrawable(0),
                            BUTTON_NO_ACTION, true, 0);
                    navigationBarSettings.setBtn4Img(new ColorDrawable(0),
                            BUTTON_NO_ACTION, true, 0);
                } else {
                    navigationBarSettings.setBtn0Img(NavigationBarSettings.SYS_ICON_HOME, BUTTON_HOME, false, 0);
                    navigationBarSettings.setBtn1Img(buildButtonImage(context, R.drawable.ic_menu_white_24dp),
                            BUTTON_SETTINGS, false, 0);

                    navigationBarSettings.setBtn2Img(getPlayerDrawable(context), BUTTON_PLAYER, false, NavigationBarSettings.SYSTEM_FLAG_IS_MEDIA);
                    navigationBarSettings.setBtn3Img(buildButtonImage(context, R.drawable.ic_navigation_white_24dp),
                            BUTTON_NAVIGATION, false, 0);
                    if(!KeyboardVisible) {
                        navigationBarSettings.setBtn4Img(NavigationBarSettings.SYS_ICON_MIC, BUTTON_MICROPHONE, false, 0);
                    }else{
                        navigationBarSettings.setBtn4Img(NavigationBarSettings.SYS_ICON_BACK, BUTTON_BACK, false, 0);
                    }
                }
                navigationBarSettings.prepareToApplyImages();
                navigationBarSettings.applyImages(context, null);
            }
        }
    }

    public static void applyVoiceSidePanel(final Context context) {
        applyHomeIcon(context);
    }

    /**
     * Slot 2 shows a left-arrow icon, and the player icon is only a fallback if the arrow cannot
     * be rasterised. In lite mode slots 3 and 4 are not touched, so they keep whatever the
     * previous layout set. In full mode slot 4 is always the mic, whatever KeyboardVisible says.
     */
    public static void applyPlayerSidePanel(final Context context) {
        if (Config.isAllowedSidePanelIcons()) {
            final VLineManager vLineManager = VLineManager.getInstance();
            if (vLineManager != null) {
                final NavigationBarSettings navigationBarSettings = vLineManager.getNavigationBarSettings();

                navigationBarSettings.setBtn0Img(NavigationBarSettings.SYS_ICON_HOME, BUTTON_HOME, false, 0);
                navigationBarSettings.setBtn1Img(buildButtonImage(context, R.drawable.ic_cloud_white_24dp),
                        BUTTON_WEATHER, false, 0);

                Bitmap bitmap = getScaledBitmapFromDrawable(context, R.drawable.ic_left_arrow);

                if (bitmap == null) {

                    final Pair<Integer, Bitmap> playerIcon = PluginUtils.getPluginIcon();
                    if (playerIcon.second != null) {
                        // This fallback uses the plugin bitmap as it is, without scaling it to
                        // button size.
                        bitmap = playerIcon.second;
                    } else {
                        // playerIcon.first may be -1. The int overload catches any exception from
                        // the lookup and returns null, which leads to the default player icon
                        // below.
                        bitmap = getScaledBitmapFromDrawable(context, playerIcon.first);
                        if (bitmap == null) {
                            bitmap = getScaledBitmapFromDrawable(context, PluginUtils.getDefaultPlayerIcon());
                        }
                    }
                }

                Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                navigationBarSettings.setBtn2Img(drawable, BUTTON_PLAYER, false, NavigationBarSettings.SYSTEM_FLAG_IS_MEDIA);
                if (!Config.isVLineLite()) {
                    navigationBarSettings.setBtn3Img(buildButtonImage(context, R.drawable.ic_navigation_white_24dp),
                            BUTTON_NAVIGATION, false, 0);
                    navigationBarSettings.setBtn4Img(NavigationBarSettings.SYS_ICON_MIC, BUTTON_MICROPHONE, false, 0);
                }
                navigationBarSettings.prepareToApplyImages();
                navigationBarSettings.applyImages(context, null);
            }
        }
    }

    /**
     * Produces the same slots as applyDefaultSidePanel in both lite and full mode.
     */
    public static void applySettingsSidePanel(Context context) {
        if (Config.isAllowedSidePanelIcons()) {
            final VLineManager vLineManager = VLineManager.getInstance();
            if (vLineManager != null) {
                final NavigationBarSettings navigationBarSettings = vLineManager.getNavigationBarSettings();

                if (Config.isVLineLite()) {
                    navigationBarSettings.setBtn0Img(NavigationBarSettings.SYS_ICON_HOME, BUTTON_HOME, false, 0);
                    navigationBarSettings.setBtn1Img(buildButtonImage(context, R.drawable.ic_cloud_white_24dp),
                            BUTTON_WEATHER, false, 0);
                    navigationBarSettings.setBtn2Img(getPlayerDrawable(context), BUTTON_PLAYER, false, NavigationBarSettings.SYSTEM_FLAG_IS_MEDIA);

                    navigationBarSettings.setBtn3Img(new ColorDrawable(0),
                            BUTTON_NO_ACTION, true, 0);
                    navigationBarSettings.setBtn4Img(new ColorDrawable(0),
                            BUTTON_NO_ACTION, true, 0);
                } else {
                    navigationBarSettings.setBtn0Img(NavigationBarSettings.SYS_ICON_HOME, BUTTON_HOME, false, 0);
                    navigationBarSettings.setBtn1Img(buildButtonImage(context, R.drawable.ic_cloud_white_24dp),
                            BUTTON_WEATHER, false, 0);

                    navigationBarSettings.setBtn2Img(getPlayerDrawable(context), BUTTON_PLAYER, false, NavigationBarSettings.SYSTEM_FLAG_IS_MEDIA);
                    navigationBarSettings.setBtn3Img(buildButtonImage(context, R.drawable.ic_navigation_white_24dp),
                            BUTTON_NAVIGATION, false, 0);
                    if(!KeyboardVisible) {
                        navigationBarSettings.setBtn4Img(NavigationBarSettings.SYS_ICON_MIC, BUTTON_MICROPHONE, false, 0);
                    }else{
                        navigationBarSettings.setBtn4Img(NavigationBarSettings.SYS_ICON_BACK, BUTTON_BACK, false, 0);
                    }
                }

                navigationBarSettings.prepareToApplyImages();
                navigationBarSettings.applyImages(context, null);
            }
        }
    }

    /**
     * Slot 0 gets the home icon, and slots 1 to 4 become transparent with BUTTON_NO_ACTION and the
     * flag true.
     */
    private static void applyHomeIcon(Context context) {
        if (Config.isAllowedSidePanelIcons()) {
            final VLineManager vLineManager = VLineManager.getInstance();
            if (vLineManager != null) {
                final NavigationBarSettings navigationBarSettings = vLineManager.getNavigationBarSettings();

                navigationBarSettings.setBtn0Img(NavigationBarSettings.SYS_ICON_HOME, BUTTON_HOME, false, 0);
                navigationBarSettings.setBtn1Img(new ColorDrawable(0), BUTTON_NO_ACTION, true, 0);
                navigationBarSettings.setBtn2Img(new ColorDrawable(0), BUTTON_NO_ACTION, true, 0);
                navigationBarSettings.setBtn3Img(new ColorDrawable(0), BUTTON_NO_ACTION, true, 0);
                navigationBarSettings.setBtn4Img(new ColorDrawable(0), BUTTON_NO_ACTION, true, 0);

                navigationBarSettings.prepareToApplyImages();
                navigationBarSettings.applyImages(context, null);
            }
        }
    }

    /**
     * Refreshes only slot 2 with the current player icon and leaves the other slots as they were.
     * It still runs prepareToApplyImages and applyImages.
     */
    public static void applyLauncherPlayerIcon(Context context) {
        if (Config.isAllowedSidePanelIcons()) {
            final VLineManager vLineManager = VLineManager.getInstance();
            if (vLineManager != null) {
                final NavigationBarSettings navigationBarSettings = vLineManager.getNavigationBarSettings();
                navigationBarSettings.setBtn2Img(getPlayerDrawable(context), BUTTON_PLAYER, false, NavigationBarSettings.SYSTEM_FLAG_IS_MEDIA);

                navigationBarSettings.prepareToApplyImages();
                navigationBarSettings.applyImages(context, null);
            }
        }

    }

    /**
     * A null mode throws NullPointerException at the switch, because Java switches on an enum call
     * ordinal().
     */
    public static void applyPanelByMode(PanelMode mode, Context context) {
        switch (mode) {
            case LAUNCHER:
                applyLauncherSidePanel(context);
                break;
            case PLAYER:
                applyPlayerSidePanel(context);
                break;
            case VOICE:
                applyVoiceSidePanel(context);
                break;
            case WEATHER:
                applyWeatherSidePanel(context);
                break;
            case PLUGIN:
                applyPluginSidePanel(context);
                break;
            case BACKGROUND:
                applyBackgroundSidePanel(context);
                break;
            case SETTINGS:
                applySettingsSidePanel(context);
                break;
            case DEFAULT:
                applyDefaultSidePanel(context);
                break;
        }
    }

    /**
     * Only slot 0 is set, to home. Slots 1 to 4 keep the images and actions from the previous
     * layout.
     */
    public static void applyBackgroundSidePanel(final Context context) {
        if (Config.isAllowedSidePanelIcons()) {
            final VLineManager vLineManager = VLineManager.getInstance();
            if (vLineManager != null) {
                final NavigationBarSettings navigationBarSettings = vLineManager.getNavigationBarSettings();

                navigationBarSettings.setBtn0Img(NavigationBarSettings.SYS_ICON_HOME, BUTTON_HOME, false, 0);

                navigationBarSettings.prepareToApplyImages();
                navigationBarSettings.applyImages(context, null);
            }
        }
    }

    /**
     * Returns the panel width in pixels, or 0 when the side panel is disabled, so callers can add
     * the result to layout offsets unconditionally.
     */
    public static int getPanelSize(final Context context) {
        if (Config.isAllowedSidePanel()) {
            return context.getResources().getDimensionPixelSize(R.dimen.vline_panel_width);
        }
        return 0;
    }

    /**
     * Falls back to a transparent ColorDrawable, so the slot never receives a null drawable from
     * this helper.
     */
    private static Drawable buildButtonImage(Context context, int resId) {
        final Bitmap bitmap = getScaledBitmapFromDrawable(context, resId);
        if (bitmap != null) {
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        return new ColorDrawable(0);
    }

    /**
     * Looks up the drawable through AppCompatResources so vector resources load, and returns null
     * on any exception, for example an invalid id.
     */
    public static Bitmap getScaledBitmapFromDrawable(Context context, int drawableIcon) {
        try {
            return getScaledBitmapFromDrawable(context, AppCompatResources.getDrawable(context, drawableIcon));
        } catch (Exception e) {
            // ignored
        }
        return null;
    }

    /**
     * BitmapDrawables are only shrunk, through scaleBitmap. Vector and colour drawables are drawn
     * into a new square ARGB_8888 bitmap with sides equal to the button size. Any other drawable
     * type returns null, so buildButtonImage shows a transparent slot. NewApi is suppressed
     * because the platform VectorDrawable class is referenced.
     */
    @SuppressLint("NewApi")
    private static Bitmap getScaledBitmapFromDrawable(final Context context, final Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        int panelButtonSize = getPanelButtonSize(context);
        if (drawable instanceof BitmapDrawable) {
            return scaleBitmap(((BitmapDrawable) drawable).getBitmap(), panelButtonSize);
        } else if (drawable instanceof VectorDrawableCompat
                || drawable instanceof VectorDrawable
                || drawable instanceof ColorDrawable) {
            Bitmap bitmap = Bitmap.createBitmap(panelButtonSize, panelButtonSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
        return null;
    }

    /**
     * Only shrinks: a bitmap is resized when either side exceeds the limit, and both sides are
     * forced to the square size. With a limit of 48, a 128x64 bitmap becomes 48x48, while a 40x30
     * bitmap is returned as it is. The false argument turns off filtering. If scaling throws, the
     * original is returned unless it has been recycled, in which case null is returned.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int panelButtonSize) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        if (bitmap.getWidth() > panelButtonSize || bitmap.getHeight() > panelButtonSize) {
            try {
                bitmap = Bitmap.createScaledBitmap(bitmap, panelButtonSize, panelButtonSize, false);
            } catch (Throwable error) {

                if (bitmap.isRecycled()) {
                    bitmap = null;
                }
            }
        }
        return bitmap;
    }

    /**
     * Draws the bitmap over itself through a SRC_ATOP colour filter, which replaces each pixel's
     * colour with panel_button_filter_color but keeps its alpha. A Canvas needs a mutable bitmap,
     * so an immutable input is first copied into a mutable ARGB_8888 bitmap.
     */
    private static void applyGreyFilter(Context context, Bitmap bitmap) {
        if (bitmap.isRecycled()) {
            return;
        }

        Bitmap alphaBitmap;
        if (!bitmap.isMutable()) {
            alphaBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            alphaBitmap = bitmap;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.panel_button_filter_color), PorterDuff.Mode.SRC_ATOP));
        Canvas canvas = new Canvas(alphaBitmap);
        canvas.drawBitmap(alphaBitmap, 0f, 0f, paint);
    }

}
