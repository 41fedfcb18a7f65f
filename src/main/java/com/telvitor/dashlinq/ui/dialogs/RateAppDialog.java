/*
 * Decides on each call whether to show a rating prompt, using timestamps kept in a private
 * preferences file. The first call records the current time as the start. The prompt appears once
 * at least one day has passed since that time and no prompt is already open, which a static flag
 * tracks. Rate opens the store page and stops all future prompts. Later restarts the one-day wait
 * from now. Don't bother sets the start thirty days into the future, so the next prompt waits
 * about thirty-one days. The button handlers write through the same editor that showDialogIfNeed
 * created.
 */
package com.telvitor.dashlinq.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import androidx.appcompat.app.AlertDialog;

import com.telvitor.dashlinq.R;
import com.telvitor.utils.MarketUtils;

public class RateAppDialog {
    private static final String DASHLINQ_PKG = "com.telvitor.dashlinq";
    private static final String RATE_PREF = "rate_dialog_pref";
    private static final String FIRST_LAUNCH_PREF = "first_launch";
    private static final String NOT_SHOW_PREF = "not_show";
    /**
     * 30 days in milliseconds: 30 × 86,400,000 = 2,592,000,000.
     */
    private static final long MONTH = 2592000000L;
    private static final int DAYS_BEFORE_SHOW = 1;
    private static boolean isVisible;

    public static void showDialogIfNeed(final Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(RATE_PREF, Context.MODE_PRIVATE);
        // Once the not-show flag is set, no prompt is ever shown again.
        if (preferences.getBoolean(NOT_SHOW_PREF, false)) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        // A stored 0, or no stored value at all, means this is the first call.
        Long firstLaunch = preferences.getLong(FIRST_LAUNCH_PREF, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong(FIRST_LAUNCH_PREF, firstLaunch);
        }

        // 1 × DateUtils.DAY_IN_MILLIS = 86,400,000 ms. For example, a first launch at time T
        // allows the prompt from T + 86,400,000 onward.
        Long day = DAYS_BEFORE_SHOW * DateUtils.DAY_IN_MILLIS;
        if (System.currentTimeMillis() >= (firstLaunch + day) && !isVisible) {
            showRateDialog(activity, editor);
        }
        // Saves a new first-launch time. It runs after showRateDialog returns, and each button
        // later applies the same editor again with its own change.
        editor.apply();
    }

    private static void showRateDialog(final Activity activity, final SharedPreferences.Editor editor) {
        if (activity == null) return;
        // The static flag is set before showing so that later calls skip the prompt while it is
        // open. Each button handler clears it.
        isVisible = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.rate_dialog_title));
        builder.setMessage(activity.getString(R.string.rate_dialog_message));
        builder
                .setPositiveButton(activity.getString(R.string.rate_dialog_rate_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The store page opens and prompts stop only if the activity is still
                        // alive. The visible flag is cleared either way.
                        if (!activity.isFinishing()) {
                            MarketUtils.openApplicationPageIntoMarket(activity);
                            if (editor != null) {
                                editor.putBoolean(NOT_SHOW_PREF, true);
                                editor.apply();
                            }
                        }
                        isVisible = false;
                        dialog.dismiss();
                    }
                });
        builder.setNeutralButton(activity.getString(R.string.rate_dialog_later_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    // Resetting the start to now delays the next prompt by DAYS_BEFORE_SHOW.
                    editor.putLong(FIRST_LAUNCH_PREF, System.currentTimeMillis());
                    editor.apply();
                }
                isVisible = false;
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(activity.getString(R.string.rate_dialog_not_bother_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    // Sets the start 30 days ahead, so the one-day check passes only after 31
                    // days.
                    editor.putLong(FIRST_LAUNCH_PREF, System.currentTimeMillis() + MONTH);
                    editor.apply();
                }
                isVisible = false;
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
