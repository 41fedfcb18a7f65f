/*
 * Reads a notification's title, text and text lines from its extras bundle into a
 * NotificationTextInfo, turning CharSequence values into plain Strings.
 */
package com.telvitor.dashlinq.uiplugin.messages.util;

import android.app.Notification;
import android.os.Bundle;

import com.telvitor.dashlinq.uiplugin.messages.entity.NotificationTextInfo;

public class NotificationUtil {

    /**
     * Title, text (the big text where the notification has one) and text lines from the
     * notification's extras; null when it has no extras.
     */
    public static NotificationTextInfo extractTextInfo(Notification notification) {
        if (notification == null || notification.extras == null) {
            return null;
        }
        Bundle extras = notification.extras;
        NotificationTextInfo info = new NotificationTextInfo();
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        // The big text is tried first and EXTRA_TEXT is only the fallback; if both are absent the
        // text is null.
        CharSequence text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (text == null) {
            text = extras.getCharSequence(Notification.EXTRA_TEXT);
        }
        // toString drops any styling spans; a missing value stays null instead of becoming the
        // string "null".
        info.setTitle(title != null ? title.toString() : null);
        info.setText(text != null ? text.toString() : null);
        // The lines stay a CharSequence array and are null when the notification carries none.
        info.setTextLines(extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        return info;
    }
}
