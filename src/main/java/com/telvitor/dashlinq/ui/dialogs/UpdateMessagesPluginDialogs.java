/*
 * Static, Activity-based entry points for messages plugin dialogs; the class holds no state.
 */
package com.telvitor.dashlinq.ui.dialogs;

import android.app.Activity;

public class UpdateMessagesPluginDialogs {


    public static void showUpdateMessagesPluginDialogIfNeed(final Activity context) {
    }


    private static void showInfoEnableMessagesDialog(final Activity context) {
    }

}
