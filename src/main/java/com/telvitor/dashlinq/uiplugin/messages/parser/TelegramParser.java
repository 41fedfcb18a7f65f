/*
 * Converts Telegram notifications into NewMessage objects that report only the lines that are new
 * since the last notification with the same title. Each notification's text is split into
 * non-empty lines, and that list is stored per title in mMessages. For a repeated title, new lines
 * are found by walking back from the end to the previously stored last line. If that finds
 * nothing, the current list is treated as an extension of the stored one. Results depend on call
 * order, since each call replaces the stored list for its title.
 */
package com.telvitor.dashlinq.uiplugin.messages.parser;

import android.annotation.TargetApi;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.uiplugin.messages.Constants;
import com.telvitor.dashlinq.uiplugin.messages.entity.NewMessage;
import com.telvitor.dashlinq.uiplugin.messages.entity.NotificationTextInfo;
import com.telvitor.dashlinq.uiplugin.messages.util.NotificationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(19)
public class TelegramParser extends BaseParser {

    private static final String TAG = "TelegramParser";

    private static final String PACKAGE_NAME = "org.telegram.messenger";

    /**
     * Holds the last seen line list per title. Entries are overwritten but never removed, and a
     * list is stored even when that call later returns null.
     */
    private Map<String, List<String>> mMessages = new HashMap<>();

    public TelegramParser(Context context) {
        super(context, R.string.provider_telegram);
    }

    @TargetApi(19)
    @Override
    public NewMessage parse(StatusBarNotification notification) {
        final String currentPackage = notification.getPackageName();
        if (!getPackage().equalsIgnoreCase(currentPackage)) {
            return null;
        }

        // Ids below 2 are never parsed.
        if (notification.getId() < 2) {
            return null;
        }

        NotificationTextInfo notificationTextInfo = NotificationUtil.extractTextInfo(notification.getNotification());
        if (notificationTextInfo == null) return null;
        if (TextUtils.isEmpty(notificationTextInfo.getTitle()) || TextUtils.isEmpty(notificationTextInfo.getText()))
            return null;

        NewMessage newMessage = new NewMessage(getCode(), getApplication());

        String title = notificationTextInfo.getTitle();
        String textRaw = notificationTextInfo.getText();

        newMessage.setSender(title);
        // The pattern lists \r\n first, so a CRLF pair counts as one break. Removing empty and
        // null entries then makes "a\n\nb" become ["a", "b"].
        List<String> currentMessageList = new ArrayList<>(Arrays.asList(textRaw.split("(\r\n|\r|\n)")));
        currentMessageList.removeAll(Arrays.asList("", null));

        if (!mMessages.containsKey(title)) {
            mMessages.put(title, currentMessageList);
            // The first notification seen for a title reports all of its lines.
            newMessage.setText(TextUtils.join("\n", currentMessageList));
        } else {
            List<String> prevMessages = mMessages.get(title);
            mMessages.put(title, currentMessageList);

            // The previous notification's last line is the anchor, and lines after its last
            // occurrence in the current list count as new.
            String latestMessageText = prevMessages.get(prevMessages.size() - 1);
            StringBuilder text = new StringBuilder();

            // The loop walks backwards and prepends, which keeps the lines in order. For example,
            // if the previous list ended with "b" and the current one is ["a","b","c","d"], this
            // builds "c\nd\n".
            for (int i = currentMessageList.size() - 1; i >= 0; i--) {
                String itemText = currentMessageList.get(i);
                if (itemText.equals(latestMessageText)) {
                    break;
                } else {
                    text.insert(0, itemText + "\n");
                }
            }

            // The text is empty only when the newest line equals the anchor, or when there are no
            // lines at all. In that case the lists are compared by position instead. For example,
            // previous ["x","y"] and current ["x","y","z","y"] give "z\ny".
            if (text.length() == 0) {

                if (currentMessageList.size() > prevMessages.size()) {

                    // The stored lines must form a case-insensitive prefix of the current ones;
                    // otherwise the history changed and nothing is reported.
                    for (int i = 0; i < prevMessages.size(); i++) {
                        if (!prevMessages.get(i).equalsIgnoreCase(currentMessageList.get(i))) {
                            return null;
                        }
                    }

                    for (int i = prevMessages.size(); i < currentMessageList.size(); i++) {
                        text.append(currentMessageList.get(i)).append("\n");
                    }

                    if (text.length() == 0) {
                        return null;
                    }


                } else {
                    // No more lines than before means there is nothing new, so the notification is
                    // dropped.
                    return null;
                }
            }

            // The trim removes the trailing newline left by either loop.
            newMessage.setText(text.toString().trim());
        }

        return newMessage;
    }

    @Override
    public int getCode() {
        return Constants.CODE_TELEGRAM;
    }

    @Override
    public String getPackage() {
        return PACKAGE_NAME;
    }
}
