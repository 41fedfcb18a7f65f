/*
 * Turns Viber status-bar notifications into NewMessage objects that carry the sender and only the
 * text not already reported for that sender. parse is the single entry point: it filters by
 * package, pulls title and text through NotificationUtil, and splits the body into lines. It then
 * compares those lines with the ones remembered for the same sender in mMessages. That map is
 * instance state shared across calls, so repeats are only suppressed when one parser instance sees
 * a sender's notifications in order.
 */
package com.telvitor.dashlinq.uiplugin.messages.parser;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvitor.dashlinq.uiplugin.messages.entity.NewMessage;
import com.telvitor.dashlinq.uiplugin.messages.entity.NotificationTextInfo;
import com.telvitor.dashlinq.uiplugin.messages.util.NotificationUtil;

import java.util.Hashtable;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ViberParser implements NotificationParser {

    private static final String TAG = ViberParser.class.getSimpleName();

    private static final String PACKAGE_NAME = "com.viber.voip";
    private static final String APPLICATION = "Viber";
    /**
     * Maps a sender title to the lines of its latest accepted notification. Hashtable rejects null
     * keys, and this holds here because the title is checked non-empty before any put.
     */
    private Map<String, String[]> mMessages = new Hashtable<>();

    @Override
    public int getCode() {
        return -1;
    }

    @Override
    @NonNull
    public String getApplication() {
        return APPLICATION;
    }

    @Override
    @NonNull
    public String getPackage() {
        return PACKAGE_NAME;
    }

    @Nullable
    @Override
    public NewMessage parse(@NonNull final StatusBarNotification sb) {
        final String packageName = sb.getPackageName();

        if (getPackage().equalsIgnoreCase(packageName)) {
            final NotificationTextInfo textInfo = NotificationUtil.extractTextInfo(sb.getNotification());
            if (textInfo == null) return null;

            // Accepts only notifications with a title and with either a text or a text-lines
            // array. This also guarantees that getTextLines is non-null in the else branch below.
            if (!TextUtils.isEmpty(textInfo.getTitle()) && !(TextUtils.isEmpty(textInfo.getText()) && (textInfo.getTextLines() == null))) {

                if (sb.getId() < 0 && !mMessages.isEmpty()) {
                    // Notifications with a negative id are skipped once any message has been seen
                    return null;
                }

                final NewMessage msg = new NewMessage(getCode(), getApplication());
                final String sender = textInfo.getTitle();

                String[] lines;
                final String text = textInfo.getText();
                if (text != null) {
                    // The alternation tries \r\n before \r, so a Windows line break counts as one
                    // separator rather than leaving an empty line.
                    lines = text.toString().split("(\r\n|\r|\n)");
                } else {
                    final CharSequence[] sequences = textInfo.getTextLines();

                    lines = new String[sequences.length];
                    for (int i = 0; i < sequences.length; i++) {
                        lines[i] = sequences[i].toString();
                    }
                }

                msg.setSender(sender);

                // Lines ahead of the previously stored first line are treated as new: stored
                // ["hi"] and incoming ["how are you", "hi"] give "how are you". If the first line
                // already matches, nothing is new and the notification is dropped.
                if (mMessages.containsKey(sender)) {
                    // Second or more messages from the same person

                    final String firstMsg = mMessages.get(sender)[0];
                    StringBuilder buffer = new StringBuilder();

                    for (String line : lines) {
                        if (line.equals(firstMsg)) {
                            break;
                        }

                        buffer.append(line + '\n');
                    }

                    if (buffer.length() == 0) {
                        return null;
                    }

                    msg.setText(buffer.toString().trim());
                    mMessages.put(sender, lines);
                } else {
                    // First message from a sender

                    mMessages.put(sender, lines);

                    if (text != null) {
                        msg.setText(text);
                    } else {
                        msg.setText(TextUtils.join("\n", lines));
                    }
                }

                return msg;
            }
        }
        return null;
    }
}
