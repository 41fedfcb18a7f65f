/*
 * Reads and writes a few settings in the application's default SharedPreferences: a one-time flag
 * for the messages update dialog and a reply option for each supported app.
 */
package com.telvitor.dashlinq.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.telvitor.dashlinq.ui.preference.ReplyOption;

/**
 * Manager of application preferences storage
 */
public class AppPreferences {

    private static final String NEED_SHOW_MESSAGES_UPDATE_DIALOG_KEY =  "show_messages_up_dialog";
    private static final String SUPPORT_APPS_OPTION_KEY_PREFIX = "app_";

    /**
     * Writes false with apply(), so the save happens asynchronously. Until this is called,
     * isNeedToShowMessagesUpdateDialog returns its default of true.
     */
    public static void applyNotShowMessagesUpdateDialog(Context context){
        getAppPref(context).edit()
                .putBoolean(NEED_SHOW_MESSAGES_UPDATE_DIALOG_KEY, false)
                .apply();
    }

    public static boolean isNeedToShowMessagesUpdateDialog(Context context){
        return getAppPref(context).getBoolean(NEED_SHOW_MESSAGES_UPDATE_DIALOG_KEY, true);
    }

    /**
     * The option is stored as a decimal string under "app_" + appId, for example "app_3". A
     * missing or empty value passes -1 to ReplyOption.getReplyOption, and a non-numeric value
     * makes Integer.valueOf throw NumberFormatException.
     */
    public static ReplyOption getReplyOption(Context context, int appId) {
        String appOpt = getAppPref(context).getString(getAppOptionKey(appId), null);
        int optCode = TextUtils.isEmpty(appOpt) ? -1 : Integer.valueOf(appOpt);
        return ReplyOption.getReplyOption(optCode, appId);
    }

    private static void saveSupportAppReplyOption(Context context, int appId, ReplyOption option) {
        String key = getAppOptionKey(appId);
        // Stored as a string so that getReplyOption can read it back with getString and
        // Integer.valueOf.
        String value = String.valueOf(option.getValue());
        getAppPref(context).edit().putString(key, value).apply();
    }

    public static SharedPreferences getAppPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getAppOptionKey(int appId) {
        return SUPPORT_APPS_OPTION_KEY_PREFIX + appId;
    }

}
