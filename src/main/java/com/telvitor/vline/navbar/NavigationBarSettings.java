/*
 * Holds one navigation bar configuration and passes it between processes as broadcast intents. The
 * state is a set of button-visibility bits, a set of layout flags, a package name, an app type,
 * scroll and zoom points, and five app-defined buttons with images and selection. Setters change
 * only the working copy, mNavBarProperties. prepareToApply and prepareToApplyImages copy it into
 * mNavBarPropertiesToSend, and applyAll and applyImages then broadcast that outgoing copy, so each
 * apply call must follow its prepare call or it sends stale or default values. Selection changes
 * skip the prepare step and broadcast at once. On the receiving side, update(intent) routes on the
 * action and writes the extras back into the working copy.
 */
package com.telvitor.vline.navbar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Silences warnings about fields given their default values explicitly, such as selected = false
 * and selectedBtnId = 0.
 */
@SuppressWarnings("RedundantFieldInitialization")
public class NavigationBarSettings {
    private static final String TAG = "NavBarSettings";

    public static final int USER_ALL = -1;
    /**
     * Id of the user every broadcast in this class is addressed to, turned into a handle by
     * getUserHandle.
     */
    public static final int USER_SYSTEM = 0;

    /**
     * The three actions are the whole protocol: update() dispatches on ACTION_NAVBAR_UPDATE,
     * ACTION_IMAGES_UPDATE and ACTION_SELECTION_UPDATE and ignores any other action.
     */
    public static final String ACTION_NAVBAR_UPDATE = "com.telvitor.navbar.action.UPDATE2";
    public static final String ACTION_SELECTION_UPDATE = "com.telvitor.navbar.action.SELECTION_UPDATE";

    /**
     * These key strings are the contract between applyAll and update, and only the strings matter,
     * not the constant names. If a key changes on one side only, the getIntExtra calls in update
     * quietly fall back to defaults.
     */
    private static final String EXTRA_BUTTONS_MASK = "EXTRA_BUTTONS_MASK";
    private static final String EXTRA_FLAGS_MASK = "EXTRA_FLAGS_MASK";
    private static final String EXTRA_PACKAGE = "EXTRA_PACKAGE_MASK";
    private static final String EXTRA_APP_TYPE = "EXTRA_APP_TYPE";
    private static final String EXTRA_SCROLL_POINT = "EXTRA_SCROLL_POINT";
    private static final String EXTRA_ZOOM_POINT = "EXTRA_ZOOM_POINT";

    /**
     * Values carried in EXTRA_APP_TYPE. Only APP_TYPE_NAVI changes behaviour: applyAll and update
     * then record the package as the last navigation app.
     */
    public static final int APP_TYPE_MEDIA = 0;
    public static final int APP_TYPE_NAVI = 1;
    public static final int APP_TYPE_OTHER = 2;

    public static final String ACTION_MEDIAPANEL = "com.telvitor.intent.action.MEDIAPANEL";
    public static final String ACTION_BTN_HOME = "com.telvitor.intent.action.BTN_HOME";
    public static final String ACTION_LASTNAVI = "com.telvitor.intent.action.LASTNAVI";
    public static final String ACTION_ZOOM_OUT = "com.telvitor.intent.action.ZOOM_OUT";
    public static final String ACTION_ZOOM_IN = "com.telvitor.intent.action.ZOOM_IN";

    public static final String ACTION_BTN0_CLICK = "com.telvitor.intent.action.NAVBAR_BTN0_CLICK";
    public static final String ACTION_BTN1_CLICK = "com.telvitor.intent.action.NAVBAR_BTN1_CLICK";
    public static final String ACTION_BTN2_CLICK = "com.telvitor.intent.action.NAVBAR_BTN2_CLICK";
    public static final String ACTION_BTN3_CLICK = "com.telvitor.intent.action.NAVBAR_BTN3_CLICK";
    public static final String ACTION_BTN4_CLICK = "com.telvitor.intent.action.NAVBAR_BTN4_CLICK";

    /**
     * Each EXTRA_IMGn is also a key prefix. The bare key holds PNG bytes, and the suffixes _data,
     * _flags, _system, _disabled and _selected hold the other button fields, so btn2's disabled
     * state travels as "EXTRA_IMG2_disabled".
     */
    public static final String ACTION_IMAGES_UPDATE = "com.telvitor.navbar.action.IMAGES_UPDATE";
    private static final String EXTRA_IMG0 = "EXTRA_IMG0";
    private static final String EXTRA_IMG1 = "EXTRA_IMG1";
    private static final String EXTRA_IMG2 = "EXTRA_IMG2";
    private static final String EXTRA_IMG3 = "EXTRA_IMG3";
    private static final String EXTRA_IMG4 = "EXTRA_IMG4";

    public static final String EXTRA_DATA = "EXTRA_DATA";

    /**
     * Values stored in NavBarBtn.systemImg by the int overloads of setBtnNImg and sent as
     * "_system". Zero means no system icon: the Drawable setter stores 0, and extractImage
     * defaults to 0 when the key is absent.
     */
    public static final int SYS_ICON_HOME = 1;
    public static final int SYS_ICON_BACK = 2;
    public static final int SYS_ICON_MEDIA = 3;
    public static final int SYS_ICON_MIC = 4;

    //Флаги дочерних кнопок
    public static final int SYSTEM_FLAG_DEFAULT = 0x0;
    /**
     * Bits for NavBarBtn.systemFlags, which this class passes through unchanged as the "_flags"
     * extra.
     */
    public static final int SYSTEM_FLAG_IS_MEDIA = 0x1;

    //Флаги настроек
    private static final int FLAG_ATRIGHT = 0x1;
    /**
     * Private bits of nFlagsMask, changed only through setAtRightSide, setVisible,
     * setFlagCropFullscreen and setHasDialog, or read all together through getFullState.
     */
    private static final int FLAG_VISIBLE = 0x2;
    private static final int FLAG_CROP_FULLSCREEN = 0x4;
    private static final int FLAG_HAS_DIALOG = 0x8;

    //Маски кнопок
    public static final int BTN_HOME_MASK = 0x1;
    /**
     * Each mask must be a distinct single bit of nButtonsMask, because the setters OR and AND-NOT
     * them independently. The values are not in name order (POWER 0x200 comes after SUB_VOLUME
     * 0x100), so check for collisions when adding one.
     */
    public static final int BTN_BACK_MASK = 0x2;
    public static final int BTN_RECENT_MASK = 0x4;
    public static final int BTN_ZOOM_IN_MASK = 0x8;
    public static final int BTN_ZOOM_OUT_MASK = 0x10;
    public static final int BTN_VOICE_SEARCH_MASK = 0x20;
    public static final int BTN_HIDE_BAR_MASK = 0x40;
    public static final int BTN_SCREENSHOT_MASK = 0x80;
    public static final int BTN_POWER_MASK = 0x200;
    public static final int BTN_SUB_VOLUME_MASK = 0x100;
    public static final int BTN_ADD_VOLUME_MASK = 0x400;
    public static final int BTN_ROTATION_MASK = 0x800;
    public static final int BTN_MENU_MASK = 0x1000;
    public static final int BTN_MEDIA_PANEL_MASK = 0x2000;
    public static final int BTN_NAVIGATE_MASK = 0x4000;
    public static final int BTN_PAGE_UP_MASK = 0x8000;
    public static final int BTN_PAGE_DOWN_MASK = 0x10000;
    public static final int BTN_HOME_DLQ_MASK = 0x20000;
    public static final int BTN_PAGE_LEFT_MASK = 0x40000;
    public static final int BTN_PAGE_RIGHT_MASK = 0x80000;
    public static final int BTN_PAGE_UP_SWIPE_MASK = 0x100000;
    public static final int BTN_PAGE_DOWN_SWIPE_MASK = 0x200000; //2097152
    public static final int BTN_PAGE_UP_KEY_MASK = 0x400000; //4194304
    public static final int BTN_PAGE_DOWN_KEY_MASK = 0x800000; //8388608
    /**
     * btn0's bit, 0x10000000, sits above btn1 to btn4 (0x1000000 to 0x8000000), so the five bits
     * do not form a run starting at btn0. Code that computes a bit from a button index must treat
     * btn0 separately.
     */
    public static final int BTN_DL_BTN0_MASK = 0x10000000; //268435456
    public static final int BTN_DL_BTN1_MASK = 0x1000000; //16777216
    public static final int BTN_DL_BTN2_MASK = 0x2000000; //33554432
    public static final int BTN_DL_BTN3_MASK = 0x4000000; //67108864
    public static final int BTN_DL_BTN4_MASK = 0x8000000; //134217728

    // Number of app-defined buttons on the panel (btn0..btn4)
    public static final int PANEL_BUTTONS_COUNT = 5;

    //Значение по умолчаню для масок
    public static final int BTNS_DEFAULT = BTN_HOME_MASK | BTN_BACK_MASK | BTN_MEDIA_PANEL_MASK | BTN_PAGE_UP_MASK | BTN_PAGE_DOWN_MASK;
    /**
     * Starting flags hold only the visible bit, 0x2. Together with BTNS_DEFAULT
     * (0x1|0x2|0x2000|0x8000|0x10000 = 0x1A003), these are also the values update falls back to
     * when an intent lacks the mask extras.
     */
    private static final int FLAGS_DEFAULT = FLAG_VISIBLE;

    private boolean mHasCustomNavigationBar = true;

    /**
     * One app-defined panel button. The setters keep img and systemImg exclusive: the Drawable
     * setter sets systemImg to 0 and the int setter sets img to null. updated marks a change that
     * prepareToApplyImages has not yet taken. selected is handled separately by the selection
     * methods.
     */
    public class NavBarBtn {
        public Drawable img;
        public int extraData;
        public int systemFlags;
        public int systemImg;
        public boolean disabled;
        public boolean updated;
        public boolean selected = false;
    }

    /**
     * A complete state snapshot, used twice: once as the working copy and once as the frozen
     * outgoing copy. The field defaults match the fallbacks update uses for missing extras.
     */
    private class NavBarSet {
        public int nButtonsMask = BTNS_DEFAULT;
        public int nFlagsMask = FLAGS_DEFAULT;
        public String sPackage = "";
        public int nType = APP_TYPE_OTHER;
        public NavBarBtn btn0 = new NavBarBtn();
        public NavBarBtn btn1 = new NavBarBtn();
        public NavBarBtn btn2 = new NavBarBtn();
        public NavBarBtn btn3 = new NavBarBtn();
        public NavBarBtn btn4 = new NavBarBtn();
        public int selectedBtnId = 0;
        /**
         * (-1, -1) is the initial point until setScrollPoint or setZoomPoint or a received intent
         * supplies one.
         */
        public Point scrollPoint = new Point(-1, -1);
        public Point zoomPoint = new Point(-1, -1);
    }

    /**
     * Package of the most recent state whose type was APP_TYPE_NAVI. It is set both when sending
     * (applyAll) and when receiving (update), and it keeps its value when a later state has
     * another type.
     */
    private String mLastNaviApp = "";
    /**
     * Working copy: changed by every setter and by update.
     */
    private NavBarSet mNavBarProperties = new NavBarSet();
    /**
     * Outgoing copy: written only by the prepare methods and the selection senders, and read by
     * the apply methods when building intents.
     */
    private NavBarSet mNavBarPropertiesToSend = new NavBarSet();

    public NavigationBarSettings() {
        Log.d(TAG, "create NavigationBarSettings; tid="+ Thread.currentThread().getId());
    }

    public void setPackage(final String sPackageName) {
        // Null becomes "", so this setter never stores null. update can still store null when the
        // package extra is absent, because getStringExtra returns null for a missing key.
        mNavBarProperties.sPackage = sPackageName==null ?"" : sPackageName;
    }

    public String getPackage() {
        return mNavBarProperties.sPackage;
    }

    /**
     * Returns the live working button, not a copy, when it has changed since the last reset or
     * prepareToApplyImages, or always when returnNotUpdated is true. Otherwise returns null. The
     * same pattern holds for btn1 to btn4.
     */
    public NavBarBtn getBtn0(boolean returnNotUpdated) {
        return mNavBarProperties.btn0.updated || returnNotUpdated ? mNavBarProperties.btn0 : null;
    }

    /**
     * The imgType argument is stored in extraData and sent as the "_data" extra, and systemImg is
     * cleared to 0.
     */
    public void setBtn0Img(Drawable img, int imgType, boolean disabled, int systemFlags) {
        setBtnImg(img, imgType, disabled, mNavBarProperties.btn0, systemFlags);
    }

    /**
     * Stores a system icon id and clears img, so applyImages sends only the "_system" family of
     * extras for this button.
     */
    public void setBtn0Img(int sysImg, int imgType, boolean disabled, int systemFlags) {
        setBtnImg(sysImg, imgType, disabled, mNavBarProperties.btn0, systemFlags);
    }

    /**
     * After this, getBtn0(false) returns null until a setter or a received image intent marks the
     * button again. The outgoing copy is not touched.
     */
    public void resetBtn0Updated() {
        mNavBarProperties.btn0.updated = false;
    }

    public NavBarBtn getBtn1(boolean returnNotUpdated) {
        return mNavBarProperties.btn1.updated || returnNotUpdated ? mNavBarProperties.btn1 : null;
    }

    public void setBtn1Img(Drawable img, int imgType, boolean disabled, int systemFlags) {
        setBtnImg(img, imgType, disabled, mNavBarProperties.btn1, systemFlags);
    }

    public void setBtn1Img(int sysImg, int imgType, boolean disabled, int systemFlags) {
        setBtnImg(sysImg, imgType, disabled, mNavBarProperties.btn1, systemFlags);
    }

    public void resetBtn1Updated() {
        mNavBarProperties.btn1.updated = false;
    }

    public NavBarBtn getBtn2(boolean returnNotUpdated) {
        return mNavBarProperties.btn2.updated || returnNotUpdated ? mNavBarProperties.btn2 : null;
    }

    public void setBtn2Img(Drawable img, int imgType, boolean disabled, int systemFlags) {
        setBtnImg(img, imgType, disabled, mNavBarProperties.btn2, systemFlags);
    }

    public void setBtn2Img(int sysImg, int imgType, boolean disabled, int systemFlags) {
        setBtnImg(sysImg, imgType, disabled, mNavBarProperties.btn2, systemFlags);
    }

    public void resetBtn2Updated() {
        mNavBarProperties.btn2.updated = false;
    }

    public NavBarBtn getBtn3(boolean returnNotUpdated) {
        return mNavBarProperties.btn3.updated || returnNotUpdated ? mNavBarProperties.btn3 : null;
    }

    public void setBtn3Img(Drawable img, int imgType, boolean disabled, int systemFlags) {
        setBtnImg(img, imgType, disabled, mNavBarProperties.btn3, systemFlags);
    }

    public void setBtn3Img(int sysImg, int imgType, boolean disabled, int systemFlags) {
        setBtnImg(sysImg, imgType, disabled, mNavBarProperties.btn3, systemFlags);
    }

    public void resetBtn3Updated() {
        mNavBarProperties.btn3.updated = false;
    }

    public NavBarBtn getBtn4(boolean returnNotUpdated) {
        return mNavBarProperties.btn4.updated || returnNotUpdated ? mNavBarProperties.btn4 : null;
    }

    public void setBtn4Img(Drawable img, int imgType, boolean disabled, int systemFlags) {
        setBtnImg(img, imgType, disabled, mNavBarProperties.btn4, systemFlags);
    }

    public void setBtn4Img(int sysImg, int imgType, boolean disabled, int systemFlags) {
        setBtnImg(sysImg, imgType, disabled, mNavBarProperties.btn4, systemFlags);
    }

    public void resetBtn4Updated() {
        mNavBarProperties.btn4.updated = false;
    }

    public void setHasDialog(boolean hasDialog) {
        // Sets or clears one bit and leaves the others as they are. With the mask at 0x2, true
        // gives 0x2|0x8 = 0xA, and false then gives 0xA & ~0x8 = 0x2 again. All the flag and
        // button setters below use this idiom.
        mNavBarProperties.nFlagsMask = hasDialog ? mNavBarProperties.nFlagsMask | FLAG_HAS_DIALOG : mNavBarProperties.nFlagsMask & ~FLAG_HAS_DIALOG;
    }

    public boolean getHasDialog() {
        // Compares against the bit itself, so the result depends only on that bit.
        return (mNavBarProperties.nFlagsMask & FLAG_HAS_DIALOG) == FLAG_HAS_DIALOG;
    }

    public void setAtRightSide(boolean atRightSide) {
        mNavBarProperties.nFlagsMask = atRightSide ? mNavBarProperties.nFlagsMask | FLAG_ATRIGHT : mNavBarProperties.nFlagsMask & ~FLAG_ATRIGHT;
    }

    public boolean getAtRightSide() {
        return (mNavBarProperties.nFlagsMask & FLAG_ATRIGHT) == FLAG_ATRIGHT;
    }

    public void setVisible(boolean visible) {
        mNavBarProperties.nFlagsMask = visible ? mNavBarProperties.nFlagsMask | FLAG_VISIBLE : mNavBarProperties.nFlagsMask & ~FLAG_VISIBLE;
    }

    public boolean getVisible() {
        return (mNavBarProperties.nFlagsMask & FLAG_VISIBLE) == FLAG_VISIBLE;
    }

    public void setFlagCropFullscreen(boolean cropFullscreen) {
        mNavBarProperties.nFlagsMask = cropFullscreen ? mNavBarProperties.nFlagsMask | FLAG_CROP_FULLSCREEN : mNavBarProperties.nFlagsMask & ~FLAG_CROP_FULLSCREEN;
    }

    public boolean getCropFullscreen() {
        return (mNavBarProperties.nFlagsMask & FLAG_CROP_FULLSCREEN) == FLAG_CROP_FULLSCREEN;
    }

    public void setBtnRecents(boolean enabled) {
        // The recent bit is not part of BTNS_DEFAULT, so it is off until enabled here or by a
        // received mask.
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_RECENT_MASK : mNavBarProperties.nButtonsMask & ~BTN_RECENT_MASK;
    }

    public boolean getBtnRecents() {
        return (mNavBarProperties.nButtonsMask & BTN_RECENT_MASK) == BTN_RECENT_MASK;
    }

    public void setBtnHome(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_HOME_MASK : mNavBarProperties.nButtonsMask & ~BTN_HOME_MASK;
    }

    public boolean getBtnHome() {
        return (mNavBarProperties.nButtonsMask & BTN_HOME_MASK) == BTN_HOME_MASK;
    }

    public void setBtnBack(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_BACK_MASK : mNavBarProperties.nButtonsMask & ~BTN_BACK_MASK;
    }

    public boolean getBtnBack() {
        return (mNavBarProperties.nButtonsMask & BTN_BACK_MASK) == BTN_BACK_MASK;
    }

    /**
     * Replaces the whole mask, dropping every bit set earlier through the single-button setters.
     */
    public void setButtonsMask(int buttonsMask) {
        mNavBarProperties.nButtonsMask = buttonsMask;
    }

    public int getButtonsMask() {
        return mNavBarProperties.nButtonsMask;
    }

    /**
     * Reads the outgoing copy. It reflects the mask at the last prepareToApply, not setter calls
     * made since.
     */
    public int getButtonsToSendMask() {
        return mNavBarPropertiesToSend.nButtonsMask;
    }

    public void setBtnScreenshot(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_SCREENSHOT_MASK : mNavBarProperties.nButtonsMask & ~BTN_SCREENSHOT_MASK;
    }

    public boolean getBtnScreenshot() {
        return (mNavBarProperties.nButtonsMask & BTN_SCREENSHOT_MASK) == BTN_SCREENSHOT_MASK;
    }

    public boolean getBtnZoomIn() {
        return (mNavBarProperties.nButtonsMask & BTN_ZOOM_IN_MASK) == BTN_ZOOM_IN_MASK;
    }

    public void setBtnZoomIn(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_ZOOM_IN_MASK : mNavBarProperties.nButtonsMask & ~BTN_ZOOM_IN_MASK;
    }

    public boolean getBtnZoomOut() {
        return (mNavBarProperties.nButtonsMask & BTN_ZOOM_OUT_MASK) == BTN_ZOOM_OUT_MASK;
    }

    public void setBtnZoomOut(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_ZOOM_OUT_MASK : mNavBarProperties.nButtonsMask & ~BTN_ZOOM_OUT_MASK;
    }

    public boolean getBtnVoiceSearch() {
        return (mNavBarProperties.nButtonsMask & BTN_VOICE_SEARCH_MASK) == BTN_VOICE_SEARCH_MASK;
    }

    public void setBtnVoiceSearch(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_VOICE_SEARCH_MASK : mNavBarProperties.nButtonsMask & ~BTN_VOICE_SEARCH_MASK;
    }

    public boolean getBtnHideBar() {
        return (mNavBarProperties.nButtonsMask & BTN_HIDE_BAR_MASK) == BTN_HIDE_BAR_MASK;
    }

    public void setBtnHideBar(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_HIDE_BAR_MASK : mNavBarProperties.nButtonsMask & ~BTN_HIDE_BAR_MASK;
    }

    public void setBtnPower(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_POWER_MASK : mNavBarProperties.nButtonsMask & ~BTN_POWER_MASK;
    }

    public boolean getBtnPower() {
        return (mNavBarProperties.nButtonsMask & BTN_POWER_MASK) == BTN_POWER_MASK;
    }

    public void setBtnSubVolume(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_SUB_VOLUME_MASK : mNavBarProperties.nButtonsMask & ~BTN_SUB_VOLUME_MASK;
    }

    public boolean getBtnSubVolume() {
        return (mNavBarProperties.nButtonsMask & BTN_SUB_VOLUME_MASK) == BTN_SUB_VOLUME_MASK;
    }

    public void setBtnAddVolume(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_ADD_VOLUME_MASK : mNavBarProperties.nButtonsMask & ~BTN_ADD_VOLUME_MASK;
    }

    public boolean getBtnAddVolume() {
        return (mNavBarProperties.nButtonsMask & BTN_ADD_VOLUME_MASK) == BTN_ADD_VOLUME_MASK;
    }

    public void setBtnRotation(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_ROTATION_MASK : mNavBarProperties.nButtonsMask & ~BTN_ROTATION_MASK;
    }

    public boolean getBtnRotation() {
        return (mNavBarProperties.nButtonsMask & BTN_ROTATION_MASK) == BTN_ROTATION_MASK;
    }

    public void setBtnMenu(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_MENU_MASK : mNavBarProperties.nButtonsMask & ~BTN_MENU_MASK;
    }

    public boolean getBtnMenu() {
        return (mNavBarProperties.nButtonsMask & BTN_MENU_MASK) == BTN_MENU_MASK;
    }

    public void setBtnMediaPanel(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_MEDIA_PANEL_MASK : mNavBarProperties.nButtonsMask & ~BTN_MEDIA_PANEL_MASK;
    }

    public boolean getBtnMediaPanel() {
        return (mNavBarProperties.nButtonsMask & BTN_MEDIA_PANEL_MASK) == BTN_MEDIA_PANEL_MASK;
    }

    public void setBtnNavigate(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_NAVIGATE_MASK : mNavBarProperties.nButtonsMask & ~BTN_NAVIGATE_MASK;
    }

    public boolean getBtnNavigate() {
        return (mNavBarProperties.nButtonsMask & BTN_NAVIGATE_MASK) == BTN_NAVIGATE_MASK;
    }

    public void setBtnPageUp(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_PAGE_UP_MASK : mNavBarProperties.nButtonsMask & ~BTN_PAGE_UP_MASK;
    }

    public boolean getBtnPageUp() {
        return (mNavBarProperties.nButtonsMask & BTN_PAGE_UP_MASK) == BTN_PAGE_UP_MASK;
    }

    public void setBtnPageDown(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_PAGE_DOWN_MASK : mNavBarProperties.nButtonsMask & ~BTN_PAGE_DOWN_MASK;
    }

    public boolean getBtnPageDown() {
        return (mNavBarProperties.nButtonsMask & BTN_PAGE_DOWN_MASK) == BTN_PAGE_DOWN_MASK;
    }

    /**
     * The mere presence of this key makes extractSelections use id mode and ignore any per-button
     * "_selected" extras in the same intent.
     */
    private static final String EXTRA_SELECTION_BY_ID = "EXTRA_SELECTION_BY_ID";

    private void extractSelectionById(final Intent intent) {
        // A missing value gives 0, the same id resetBtnSelection sends.
        int selectedBtnId = intent.getIntExtra(EXTRA_SELECTION_BY_ID, 0);
        mNavBarProperties.selectedBtnId = selectedBtnId;
    }

    /**
     * Broadcasts at once, with no prepare call. applySelectionById copies the id into the outgoing
     * set itself.
     */
    public void setBtnSelectionById(int selectedBtnId, final Context context, final UserHandle otherAppsUser) {
        mNavBarProperties.selectedBtnId = selectedBtnId;
        applySelectionById(context, otherAppsUser);
    }

    public void resetBtnSelection(final Context context, final UserHandle otherAppsUser) {
        // Id 0 is the value treated as reset.
        setBtnSelectionById(0, context, otherAppsUser);
    }

    /**
     * Sends only the id, on the same action as per-button selection; the receiver tells the two
     * apart by whether EXTRA_SELECTION_BY_ID is present.
     */
    private void applySelectionById(final Context context, final UserHandle otherAppsUser) {
        UserHandle defaultUser;
        defaultUser = getUserHandle(USER_SYSTEM);

        // Keeps the outgoing snapshot equal to what is about to be sent.
        mNavBarPropertiesToSend.selectedBtnId = mNavBarProperties.selectedBtnId;

        final Intent intent = new Intent(ACTION_SELECTION_UPDATE);
        intent.putExtra(EXTRA_SELECTION_BY_ID, mNavBarPropertiesToSend.selectedBtnId);

        //применеие к тем, где доступ закрыт
        if (defaultUser == null) {
            // When no system-user handle could be built, the broadcast goes out as the caller's
            // own user. Otherwise sendBroadcastAsUser addresses the system user explicitly. The
            // same fallback appears in every sender below.
            context.sendBroadcast(intent);
        } else {
            context.sendBroadcastAsUser(intent, defaultUser);
        }
        Log.d(TAG, "applySelectionById: sendBroadcast(). context: "+context+"; intent:"+intent);
    }

    /**
     * Working value: changed both by setBtnSelectionById and by received id-mode intents.
     */
    public int getSelectedBtnId() {
        return mNavBarProperties.selectedBtnId;
    }

    private boolean isSelectionByIdIntent(final Intent intent) {
        return intent.hasExtra(NavigationBarSettings.EXTRA_SELECTION_BY_ID);
    }

    // принудительно чтобы уведомить приложение нав панели об обновлении
    public void applyAll(final Context context) {
        // Sends whatever the outgoing copy holds, so call prepareToApply first, or the last
        // prepared values (or the defaults) go out.
        applyAll(context, null);
    }

    public void applyAll(final Context context, final UserHandle otherAppsUser) {
        UserHandle defaultUser = getUserHandle(USER_SYSTEM);
        final Intent intent = new Intent(ACTION_NAVBAR_UPDATE);
        // Every value comes from the outgoing copy, never the working one, so setter calls made
        // after prepareToApply do not leak into this intent.
        intent.putExtra(EXTRA_BUTTONS_MASK, mNavBarPropertiesToSend.nButtonsMask);
        intent.putExtra(EXTRA_FLAGS_MASK, mNavBarPropertiesToSend.nFlagsMask);
        intent.putExtra(EXTRA_PACKAGE, mNavBarPropertiesToSend.sPackage);
        intent.putExtra(EXTRA_APP_TYPE, mNavBarPropertiesToSend.nType);
        // Point is Parcelable, so it travels as a parcelable extra, and update reads it back with
        // getParcelableExtra.
        intent.putExtra(EXTRA_SCROLL_POINT, mNavBarPropertiesToSend.scrollPoint);
        intent.putExtra(EXTRA_ZOOM_POINT, mNavBarPropertiesToSend.zoomPoint);

        //применеие к тем, где доступ закрыт
        if (defaultUser == null) {
            context.sendBroadcast(intent);
        } else {
            context.sendBroadcastAsUser(intent, defaultUser);
        }
        // Records the last navigation app on the sending side too, so both ends track it the same
        // way.
        if (mNavBarPropertiesToSend.nType == APP_TYPE_NAVI) {
            mLastNaviApp = mNavBarPropertiesToSend.sPackage;
        }
        Log.d(TAG, "applyAll: sendBroadcast(intent). context: "+context+"; intent:"+intent);
    }

    /**
     * Copies masks, package, type and points only. Button images go through prepareToApplyImages,
     * and selection is copied by the selection senders.
     */
    public void prepareToApply() {
        //скопировать всё, чтобы не менялось в момент применения
        mNavBarPropertiesToSend.nButtonsMask = mNavBarProperties.nButtonsMask;
        mNavBarPropertiesToSend.nFlagsMask = mNavBarProperties.nFlagsMask;
        mNavBarPropertiesToSend.sPackage = mNavBarProperties.sPackage;
        mNavBarPropertiesToSend.nType = mNavBarProperties.nType;
        // The points are assigned by reference, so both sets then hold the same Point objects.
        // setScrollPoint and setZoomPoint change that shared object in place.
        mNavBarPropertiesToSend.scrollPoint = mNavBarProperties.scrollPoint;
        mNavBarPropertiesToSend.zoomPoint = mNavBarProperties.zoomPoint;
    }

    // Copies button images to the outgoing set and clears their "updated" state
    public void prepareToApplyImages() {
        // For each button, the updated flag is copied out and then cleared in the working copy, so
        // each change is sent once. For example, after setBtn2Img and one prepare, outgoing
        // btn2.updated is true; a second prepare with no new set makes it false, and applyImages
        // leaves btn2 out.
        mNavBarPropertiesToSend.btn0.img = mNavBarProperties.btn0.img;
        mNavBarPropertiesToSend.btn0.systemImg = mNavBarProperties.btn0.systemImg;
        mNavBarPropertiesToSend.btn0.updated = mNavBarProperties.btn0.updated;
        mNavBarPropertiesToSend.btn0.extraData = mNavBarProperties.btn0.extraData;
        mNavBarPropertiesToSend.btn0.systemFlags = mNavBarProperties.btn0.systemFlags;
        mNavBarPropertiesToSend.btn0.disabled = mNavBarProperties.btn0.disabled;
        mNavBarProperties.btn0.updated = false;

        mNavBarPropertiesToSend.btn1.img = mNavBarProperties.btn1.img;
        mNavBarPropertiesToSend.btn1.systemImg = mNavBarProperties.btn1.systemImg;
        mNavBarPropertiesToSend.btn1.updated = mNavBarProperties.btn1.updated;
        mNavBarPropertiesToSend.btn1.extraData = mNavBarProperties.btn1.extraData;
        mNavBarPropertiesToSend.btn1.systemFlags = mNavBarProperties.btn1.systemFlags;
        mNavBarPropertiesToSend.btn1.disabled = mNavBarProperties.btn1.disabled;
        mNavBarProperties.btn1.updated = false;

        mNavBarPropertiesToSend.btn2.img = mNavBarProperties.btn2.img;
        mNavBarPropertiesToSend.btn2.systemImg = mNavBarProperties.btn2.systemImg;
        mNavBarPropertiesToSend.btn2.updated = mNavBarProperties.btn2.updated;
        mNavBarPropertiesToSend.btn2.extraData = mNavBarProperties.btn2.extraData;
        mNavBarPropertiesToSend.btn2.systemFlags = mNavBarProperties.btn2.systemFlags;
        mNavBarPropertiesToSend.btn2.disabled = mNavBarProperties.btn2.disabled;
        mNavBarProperties.btn2.updated = false;

        mNavBarPropertiesToSend.btn3.img = mNavBarProperties.btn3.img;
        mNavBarPropertiesToSend.btn3.systemImg = mNavBarProperties.btn3.systemImg;
        mNavBarPropertiesToSend.btn3.updated = mNavBarProperties.btn3.updated;
        mNavBarPropertiesToSend.btn3.extraData = mNavBarProperties.btn3.extraData;
        mNavBarPropertiesToSend.btn3.systemFlags = mNavBarProperties.btn3.systemFlags;
        mNavBarPropertiesToSend.btn3.disabled = mNavBarProperties.btn3.disabled;
        mNavBarProperties.btn3.updated = false;

        mNavBarPropertiesToSend.btn4.img = mNavBarProperties.btn4.img;
        mNavBarPropertiesToSend.btn4.systemImg = mNavBarProperties.btn4.systemImg;
        mNavBarPropertiesToSend.btn4.updated = mNavBarProperties.btn4.updated;
        mNavBarPropertiesToSend.btn4.extraData = mNavBarProperties.btn4.extraData;
        mNavBarPropertiesToSend.btn4.systemFlags = mNavBarProperties.btn4.systemFlags;
        mNavBarPropertiesToSend.btn4.disabled = mNavBarProperties.btn4.disabled;
        mNavBarProperties.btn4.updated = false;
    }

    // принудительно чтобы уведомить приложение нав панели об обновлении
    public void applyImages(final Context context, final UserHandle otherAppsUser) {
        UserHandle defaultUser = getUserHandle(USER_SYSTEM);
        final Intent intent = new Intent(ACTION_IMAGES_UPDATE);

        if (mNavBarPropertiesToSend.btn0.updated) {
            // A custom image adds PNG bytes, _data and _flags. setSystemImgToIntent always
            // follows, adding _system (0 when a Drawable was set) and _disabled and writing _data
            // and _flags again with the same values.
            if (mNavBarPropertiesToSend.btn0.img != null) {
                setDrawableToIntent(intent, mNavBarPropertiesToSend.btn0.img, EXTRA_IMG0, mNavBarPropertiesToSend.btn0.extraData, mNavBarPropertiesToSend.btn0.systemFlags);
            }
            setSystemImgToIntent(intent, mNavBarPropertiesToSend.btn0.systemImg, EXTRA_IMG0, mNavBarPropertiesToSend.btn0.extraData, mNavBarPropertiesToSend.btn0.disabled, mNavBarPropertiesToSend.btn0.systemFlags);
        }
        if (mNavBarPropertiesToSend.btn1.updated) {
            if (mNavBarPropertiesToSend.btn1.img != null) {
                setDrawableToIntent(intent, mNavBarPropertiesToSend.btn1.img, EXTRA_IMG1, mNavBarPropertiesToSend.btn1.extraData, mNavBarPropertiesToSend.btn1.systemFlags);
            }
            setSystemImgToIntent(intent, mNavBarPropertiesToSend.btn1.systemImg, EXTRA_IMG1, mNavBarPropertiesToSend.btn1.extraData, mNavBarPropertiesToSend.btn1.disabled, mNavBarPropertiesToSend.btn1.systemFlags);
        }
        if (mNavBarPropertiesToSend.btn2.updated) {
            if (mNavBarPropertiesToSend.btn2.img != null) {
                setDrawableToIntent(intent, mNavBarPropertiesToSend.btn2.img, EXTRA_IMG2, mNavBarPropertiesToSend.btn2.extraData, mNavBarPropertiesToSend.btn2.systemFlags);
            }
            setSystemImgToIntent(intent, mNavBarPropertiesToSend.btn2.systemImg, EXTRA_IMG2, mNavBarPropertiesToSend.btn2.extraData, mNavBarPropertiesToSend.btn2.disabled, mNavBarPropertiesToSend.btn2.systemFlags);
        }
        if (mNavBarPropertiesToSend.btn3.updated) {
            if (mNavBarPropertiesToSend.btn3.img != null) {
                setDrawableToIntent(intent, mNavBarPropertiesToSend.btn3.img, EXTRA_IMG3, mNavBarPropertiesToSend.btn3.extraData, mNavBarPropertiesToSend.btn3.systemFlags);
            }
            setSystemImgToIntent(intent, mNavBarPropertiesToSend.btn3.systemImg, EXTRA_IMG3, mNavBarPropertiesToSend.btn3.extraData, mNavBarPropertiesToSend.btn3.disabled, mNavBarPropertiesToSend.btn3.systemFlags);
        }
        if (mNavBarPropertiesToSend.btn4.updated) {
            if (mNavBarPropertiesToSend.btn4.img != null) {
                setDrawableToIntent(intent, mNavBarPropertiesToSend.btn4.img, EXTRA_IMG4, mNavBarPropertiesToSend.btn4.extraData, mNavBarPropertiesToSend.btn4.systemFlags);
            }
            setSystemImgToIntent(intent, mNavBarPropertiesToSend.btn4.systemImg, EXTRA_IMG4, mNavBarPropertiesToSend.btn4.extraData, mNavBarPropertiesToSend.btn4.disabled, mNavBarPropertiesToSend.btn4.systemFlags);
        }

        //применеие к тем, где доступ закрыт
        if (defaultUser == null) {
            context.sendBroadcast(intent);
        } else {
            context.sendBroadcastAsUser(intent, defaultUser);
        }
        Log.d(TAG, "applyImages: sendBroadcast(intent). context: "+context+"; intent:"+intent);
    }

    /**
     * Sends all five selected booleans every time, so the receiver overwrites every button's
     * selection, not only the changed one.
     */
    private void applySelection(final Context context, final UserHandle otherAppsUser) {
        UserHandle defaultUser = getUserHandle(USER_SYSTEM);
        mNavBarPropertiesToSend.btn0.selected = mNavBarProperties.btn0.selected;
        mNavBarPropertiesToSend.btn1.selected = mNavBarProperties.btn1.selected;
        mNavBarPropertiesToSend.btn2.selected = mNavBarProperties.btn2.selected;
        mNavBarPropertiesToSend.btn3.selected = mNavBarProperties.btn3.selected;
        mNavBarPropertiesToSend.btn4.selected = mNavBarProperties.btn4.selected;

        final Intent intent = new Intent(ACTION_SELECTION_UPDATE);
        intent.putExtra(EXTRA_IMG0+"_selected", mNavBarPropertiesToSend.btn0.selected);
        intent.putExtra(EXTRA_IMG1+"_selected", mNavBarPropertiesToSend.btn1.selected);
        intent.putExtra(EXTRA_IMG2+"_selected", mNavBarPropertiesToSend.btn2.selected);
        intent.putExtra(EXTRA_IMG3+"_selected", mNavBarPropertiesToSend.btn3.selected);
        intent.putExtra(EXTRA_IMG4+"_selected", mNavBarPropertiesToSend.btn4.selected);

        //применеие к тем, где доступ закрыт
        if (defaultUser == null) {
            context.sendBroadcast(intent);
        } else {
            context.sendBroadcastAsUser(intent, defaultUser);
        }
        Log.d(TAG, "applySelection: sendBroadcast(). context: "+context+"; intent:"+intent);
    }

    /**
     * Exclusive selection: only the given index receives the selected value and the other four
     * become false. (2, true) selects only btn2; (2, false) clears all; any index outside 0 to 4
     * also clears all. The result is broadcast at once.
     */
    public void setBtnSelection(int selectedBtn, boolean selected, final Context context, final UserHandle otherAppsUser) {
        mNavBarProperties.btn0.selected = selectedBtn == 0 ? selected : false;
        mNavBarProperties.btn1.selected = selectedBtn == 1 ? selected : false;
        mNavBarProperties.btn2.selected = selectedBtn == 2 ? selected : false;
        mNavBarProperties.btn3.selected = selectedBtn == 3 ? selected : false;
        mNavBarProperties.btn4.selected = selectedBtn == 4 ? selected : false;
        applySelection(context, otherAppsUser);
    }

    //-1 когда ничего не выбрано
    public int getSelectedBtn() {
        // Checks in index order and returns the first hit. A received intent can set several
        // buttons true, since extractSelection sets each one independently, and then the lowest
        // index wins.
        if (mNavBarProperties.btn0.selected) return 0;
        else if (mNavBarProperties.btn1.selected) return 1;
        else if (mNavBarProperties.btn2.selected) return 2;
        else if (mNavBarProperties.btn3.selected) return 3;
        else if (mNavBarProperties.btn4.selected) return 4;
        else return -1;
    }

    /**
     * Packs flags into the upper 32 bits and buttons into the lower 32. Flags 0x2 and buttons
     * 0x1A003 give 0x000000020001A003. The int-to-long cast sign-extends, so this layout holds
     * only while both masks stay non-negative; the highest button bit defined is 0x10000000.
     */
    public long getFullState() {
        long state = (long) mNavBarProperties.nFlagsMask;
        long buttons = (long) mNavBarProperties.nButtonsMask;
        return state << 32 | buttons;
    }

    public String getLastNaviApp() {
        return mLastNaviApp;
    }

    /**
     * Changes the existing Point in place rather than replacing it.
     */
    public void setScrollPoint(int x, int y) {
        mNavBarProperties.scrollPoint.set(x,y);
    }

    /**
     * Returns the live Point, so changing it changes the stored state.
     */
    public Point getScrollPoint () {
        return mNavBarProperties.scrollPoint;
    }

    public void setZoomPoint(int x, int y) {
        mNavBarProperties.zoomPoint.set(x,y);
    }

    public Point getZoomPoint () {
        return mNavBarProperties.zoomPoint;
    }

    public int getAppType() {
        return mNavBarProperties.nType;
    }

    /**
     * Stores any int without a range check; only APP_TYPE_NAVI has a special effect.
     */
    public void setAppType(int type) {
        mNavBarProperties.nType = type;
    }

    public boolean getHasCustomNavigationBar() {
        return mHasCustomNavigationBar;
    }

    /**
     * Receiving side of the protocol. Only the three known actions change state. For the bar
     * update, a missing mask or type falls back to its default, a missing package becomes null,
     * and a missing point keeps its current value.
     */
    public void update(final Intent intent, final Context context) {
        Log.d(TAG, "update(intent). intent:"+intent);
        if (ACTION_NAVBAR_UPDATE.equals(intent.getAction())) {
            mNavBarProperties.nButtonsMask = intent.getIntExtra(EXTRA_BUTTONS_MASK, BTNS_DEFAULT);
            mNavBarProperties.nFlagsMask = intent.getIntExtra(EXTRA_FLAGS_MASK, FLAGS_DEFAULT);
            mNavBarProperties.sPackage = intent.getStringExtra(EXTRA_PACKAGE);
            mNavBarProperties.nType = intent.getIntExtra(EXTRA_APP_TYPE, APP_TYPE_OTHER);
            if (intent.hasExtra(EXTRA_SCROLL_POINT)) {
                // Replaces the Point object with the unparcelled one, so after this the working
                // point is no longer shared with the outgoing copy.
                mNavBarProperties.scrollPoint = (Point) intent.getParcelableExtra(EXTRA_SCROLL_POINT);
            }
            if (intent.hasExtra(EXTRA_ZOOM_POINT)) {
                mNavBarProperties.zoomPoint = (Point) intent.getParcelableExtra(EXTRA_ZOOM_POINT);
            }
            if (mNavBarProperties.nType == APP_TYPE_NAVI) {
                mLastNaviApp = mNavBarProperties.sPackage;
            }
        } else if (ACTION_IMAGES_UPDATE.equals(intent.getAction())) {
            // The context supplies the Resources used to wrap decoded bitmaps.
            extractImages(intent, context);
        } else if (ACTION_SELECTION_UPDATE.equals(intent.getAction())) {
            extractSelections(intent, context);
        }
    }

    private void extractImages(final Intent intent, final Context context) {
        extractImage(intent, context, EXTRA_IMG0, mNavBarProperties.btn0);
        extractImage(intent, context, EXTRA_IMG1, mNavBarProperties.btn1);
        extractImage(intent, context, EXTRA_IMG2, mNavBarProperties.btn2);
        extractImage(intent, context, EXTRA_IMG3, mNavBarProperties.btn3);
        extractImage(intent, context, EXTRA_IMG4, mNavBarProperties.btn4);
    }

    private void extractImage(final Intent intent, final Context context, final String extraName, NavBarBtn navBarBtn) {
        // A button changes only when its bare key or its "_system" key is present. Buttons left
        // out of the intent keep their previous values. The sender always writes "_system" for
        // each updated button, so every sent button passes this test.
        if (intent.hasExtra(extraName) || intent.hasExtra(extraName+"_system")) {
            // img becomes null when only a system icon was sent, matching the exclusivity the
            // setters keep.
            navBarBtn.img = intent.hasExtra(extraName) ? getDrawableFromIntent(intent, context, extraName) : null;
            navBarBtn.extraData = intent.getIntExtra(extraName+"_data", 0);
            navBarBtn.systemFlags = intent.getIntExtra(extraName+"_flags", 0);
            navBarBtn.systemImg = intent.getIntExtra(extraName+"_system", 0);
            navBarBtn.disabled = intent.getBooleanExtra(extraName+"_disabled", false);
            // Marks the button so getBtnN(false) returns it until the next reset.
            navBarBtn.updated = true;
        }
    }

    private void extractSelections(final Intent intent, final Context context) {
        // Id mode and per-button mode are exclusive within one intent.
        if (isSelectionByIdIntent(intent)) {
            extractSelectionById(intent);
        } else {
            extractSelection(intent, context, EXTRA_IMG0, mNavBarProperties.btn0);
            extractSelection(intent, context, EXTRA_IMG1, mNavBarProperties.btn1);
            extractSelection(intent, context, EXTRA_IMG2, mNavBarProperties.btn2);
            extractSelection(intent, context, EXTRA_IMG3, mNavBarProperties.btn3);
            extractSelection(intent, context, EXTRA_IMG4, mNavBarProperties.btn4);
        }
    }

    private void extractSelection(final Intent intent, final Context context, final String extraName, NavBarBtn navBarBtn) {
        // Overwrites only when the key is present, so a partial intent leaves the other buttons'
        // selection unchanged.
        if (intent.hasExtra(extraName+"_selected")) {
            navBarBtn.selected = intent.getBooleanExtra(extraName+"_selected", false);
        }
    }

    /**
     * Decodes the PNG bytes written by setDrawableToIntent and wraps the bitmap with the context's
     * resources so it takes their display density.
     */
    private static Drawable getDrawableFromIntent(final Intent intent, final Context context, final String extraName) {
        byte[] bytes = intent.getByteArrayExtra(extraName);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private static void setDrawableToIntent(final Intent intent, final Drawable drawable, final String extraName, int extraData, int systemFlags) {
        // If the bitmap is recycled, no bytes are written but _data and _flags still are. The
        // receiver then relies on the "_system" key that applyImages always adds.
        if (drawable != null && intent != null) {
            Bitmap bitmap = drawableToBitmap(drawable);
            if (!bitmap.isRecycled()) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                intent.putExtra(extraName, stream.toByteArray());
            }
            intent.putExtra(extraName+"_data", extraData);
            intent.putExtra(extraName+"_flags", systemFlags);
        }
    }

    private static void setSystemImgToIntent(final Intent intent, int systemImg, final String extraName, int extraData, boolean disabled, int systemFlags) {
        // A null intent is ignored, and nothing is written.
        if (intent == null) return;
        intent.putExtra(extraName+"_system", systemImg);
        intent.putExtra(extraName+"_data", extraData);
        intent.putExtra(extraName+"_flags", systemFlags);
        intent.putExtra(extraName+"_disabled", disabled);
    }

    /**
     * Reuses a BitmapDrawable's own bitmap without copying. Any other drawable is rendered into a
     * new ARGB_8888 bitmap of its intrinsic size: a 48x48 vector gives 48x48, and a drawable
     * reporting -1 for width or height gives 1x1.
     */
    private static Bitmap drawableToBitmap(final Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            // 1x1 fallback for drawables without intrinsic size
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the caller's drawable itself, so its bounds stay at the bitmap size
        // after this returns.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // UserHandle(int) is hidden API, so it is created through reflection
    private UserHandle getUserHandle(int userId) {
        UserHandle handle;
        try {
            // Any failure (class, constructor or access) is logged and gives null, which sends
            // callers to plain sendBroadcast. A new handle is built on every apply call.
            handle = (UserHandle) Class.forName("android.os.UserHandle").getConstructor(int.class).newInstance(userId);
        } catch (Exception e) {
            Log.d(TAG, "getUserHandle: ", e);
            handle = null;
        }
        return handle;
    }

    /**
     * Drawable variant: systemImg is reset to 0, and the caller's imgType arrives here as
     * extraData.
     */
    private void setBtnImg(final Drawable img, int extraData, boolean disabled, NavigationBarSettings.NavBarBtn navBarBtn, int systemFlags) {
        navBarBtn.systemImg = 0;
        navBarBtn.img = img;
        navBarBtn.extraData = extraData;
        navBarBtn.systemFlags = systemFlags;
        navBarBtn.updated = true;
        navBarBtn.disabled = disabled;
    }

    /**
     * System-icon variant: img is cleared to null, so applyImages skips the PNG step for this
     * button.
     */
    private void setBtnImg(int sysImg, int extraData, boolean disabled, NavigationBarSettings.NavBarBtn navBarBtn, int systemFlags) {
        navBarBtn.img = null;
        navBarBtn.systemImg = sysImg;
        navBarBtn.extraData = extraData;
        navBarBtn.systemFlags = systemFlags;
        navBarBtn.updated = true;
        navBarBtn.disabled = disabled;
    }

    /**
     * Returns the negation of the button's disabled flag. Any index outside 0 to 4 gives false.
     */
    public boolean isEnabledBtn(int selectedBtn) {
        boolean enabled = false;
        switch(selectedBtn)
        {
            case 0:
                enabled = !mNavBarProperties.btn0.disabled;
                break;

            case 1:
                enabled = !mNavBarProperties.btn1.disabled;
                break;

            case 2:
                enabled = !mNavBarProperties.btn2.disabled;
                break;

            case 3:
                enabled = !mNavBarProperties.btn3.disabled;
                break;

            case 4:
                enabled = !mNavBarProperties.btn4.disabled;
                break;
        }
        return enabled;
    }

    /**
     * Tests BTN_DL_BTN0_MASK, 0x10000000, not an index-based bit; see the note at that constant.
     */
    public boolean getBtnBtn0() {
        return (mNavBarProperties.nButtonsMask & BTN_DL_BTN0_MASK) == BTN_DL_BTN0_MASK;
    }

    public void setBtnBtn0(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_DL_BTN0_MASK : mNavBarProperties.nButtonsMask & ~BTN_DL_BTN0_MASK;
    }

    public boolean getBtnBtn1() {
        return (mNavBarProperties.nButtonsMask & BTN_DL_BTN1_MASK) == BTN_DL_BTN1_MASK;
    }

    public void setBtnBtn1(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_DL_BTN1_MASK : mNavBarProperties.nButtonsMask & ~BTN_DL_BTN1_MASK;
    }

    public boolean getBtnBtn2() {
        return (mNavBarProperties.nButtonsMask & BTN_DL_BTN2_MASK) == BTN_DL_BTN2_MASK;
    }

    public void setBtnBtn2(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_DL_BTN2_MASK : mNavBarProperties.nButtonsMask & ~BTN_DL_BTN2_MASK;
    }

    public boolean getBtnBtn3() {
        return (mNavBarProperties.nButtonsMask & BTN_DL_BTN3_MASK) == BTN_DL_BTN3_MASK;
    }

    public void setBtnBtn3(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_DL_BTN3_MASK : mNavBarProperties.nButtonsMask & ~BTN_DL_BTN3_MASK;
    }

    public boolean getBtnBtn4() {
        return (mNavBarProperties.nButtonsMask & BTN_DL_BTN4_MASK) == BTN_DL_BTN4_MASK;
    }

    public void setBtnBtn4(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_DL_BTN4_MASK : mNavBarProperties.nButtonsMask & ~BTN_DL_BTN4_MASK;
    }

    public boolean getBtnPageUpSwipe() {
        return (mNavBarProperties.nButtonsMask & BTN_PAGE_UP_SWIPE_MASK) == BTN_PAGE_UP_SWIPE_MASK;
    }

    public void setBtnPageUpSwipe(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_PAGE_UP_SWIPE_MASK : mNavBarProperties.nButtonsMask & ~BTN_PAGE_UP_SWIPE_MASK;
    }

    public boolean getBtnPageDownSwipe() {
        return (mNavBarProperties.nButtonsMask & BTN_PAGE_DOWN_SWIPE_MASK) == BTN_PAGE_DOWN_SWIPE_MASK;
    }

    public void setBtnPageDownSwipe(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_PAGE_DOWN_SWIPE_MASK : mNavBarProperties.nButtonsMask & ~BTN_PAGE_DOWN_SWIPE_MASK;
    }

    public boolean getBtnPageUpKey() {
        return (mNavBarProperties.nButtonsMask & BTN_PAGE_UP_KEY_MASK) == BTN_PAGE_UP_KEY_MASK;
    }

    public void setBtnPageUpKey(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_PAGE_UP_KEY_MASK : mNavBarProperties.nButtonsMask & ~BTN_PAGE_UP_KEY_MASK;
    }

    public boolean getBtnPageDownKey() {
        return (mNavBarProperties.nButtonsMask & BTN_PAGE_DOWN_KEY_MASK) == BTN_PAGE_DOWN_KEY_MASK;
    }

    public void setBtnPageDownKey(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_PAGE_DOWN_KEY_MASK : mNavBarProperties.nButtonsMask & ~BTN_PAGE_DOWN_KEY_MASK;
    }

    public boolean getBtnPageLeft() {
        return (mNavBarProperties.nButtonsMask & BTN_PAGE_LEFT_MASK) == BTN_PAGE_LEFT_MASK;
    }

    public void setBtnPageLeft(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_PAGE_LEFT_MASK : mNavBarProperties.nButtonsMask & ~BTN_PAGE_LEFT_MASK;
    }

    public boolean getBtnPageRight() {
        return (mNavBarProperties.nButtonsMask & BTN_PAGE_RIGHT_MASK) == BTN_PAGE_RIGHT_MASK;
    }

    public void setBtnPageRight(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_PAGE_RIGHT_MASK : mNavBarProperties.nButtonsMask & ~BTN_PAGE_RIGHT_MASK;
    }

    /**
     * Uses the same set and test idiom on BTN_HOME_DLQ_MASK, 0x20000, which is not part of
     * BTNS_DEFAULT.
     */
    public boolean getBtnHomeDLQ() {
        return (mNavBarProperties.nButtonsMask & BTN_HOME_DLQ_MASK) == BTN_HOME_DLQ_MASK;
    }

    public void setBtnHomeDLQ(boolean enabled) {
        mNavBarProperties.nButtonsMask = enabled ? mNavBarProperties.nButtonsMask | BTN_HOME_DLQ_MASK : mNavBarProperties.nButtonsMask & ~BTN_HOME_DLQ_MASK;
    }

    /**
     * Clears every button bit, including the defaults, and leaves flags untouched. getButtonsMask
     * returns 0 until setters run, and the change is not sent until prepareToApply and applyAll.
     */
    public void resetAllBtns() {
        mNavBarProperties.nButtonsMask = 0;
    }
}
