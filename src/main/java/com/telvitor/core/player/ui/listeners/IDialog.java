/*
 * Callbacks for a host that can show alert dialogs, with an optional title or positive and
 * negative click handlers, show toasts from text or a string resource id, and supply its Context.
 */
package com.telvitor.core.player.ui.listeners;

import android.content.Context;
import android.content.DialogInterface;

public interface IDialog {
    void showAlertDialog(CharSequence message);

    void showAlertDialog(CharSequence title, CharSequence message);

    void showAlertDialog(CharSequence message, DialogInterface.OnClickListener onPositiveListener, DialogInterface.OnClickListener onNegativeListener);

    void showToast(CharSequence message);

    void showToast(int resourceIdMessage);

    Context getContext();
}
