/*
 * Turns Messenger status-bar notifications into NewMessage objects. parse accepts only
 * notifications from the Messenger package that have a non-null tag and a non-empty title and
 * text. The tag then decides how the content is read. For a one-to-one message, the title is the
 * sender. For a group message, the title is the group and the text holds "sender: body". Any other
 * notification yields null.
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

@TargetApi(19)
public class FacebookMessengerParser extends BaseParser {

    private static final String TAG = "FacebookMessengerParser";

    private static final String PACKAGE_NAME = "com.facebook.orca";

    private static final String TAG_GROUP = "GROUP";
    private static final String TAG_ONE_TO_ONE = "ONE_TO_ONE";

    private static final char GROUP_MESSAGE_SEPARATOR = ':';

    public FacebookMessengerParser(Context context) {
        super(context, R.string.provider_facebook_messenger);
    }

    @TargetApi(19)
    @Override
    public NewMessage parse(StatusBarNotification notification) {
        final String currentPackage = notification.getPackageName();
        // The package comparison ignores case, so a notification from any other app returns null
        // before its content is read.
        if (!getPackage().equalsIgnoreCase(currentPackage)) {
            return null;
        }
        final String statusTag = notification.getTag();
        // The tag decides the message kind below, so an untagged notification cannot be
        // classified.
        if (statusTag == null) {
            return null;
        }

        NotificationTextInfo notificationTextInfo = NotificationUtil.extractTextInfo(notification.getNotification());
        if (notificationTextInfo == null) return null;
        if (TextUtils.isEmpty(notificationTextInfo.getTitle()) || TextUtils.isEmpty(notificationTextInfo.getText()))
            return null;

        NewMessage newMessage = new NewMessage(getCode(), getApplication());

        String text = notificationTextInfo.getText();

        // The test uses contains rather than equals, so a tag that only includes the marker still
        // counts. ONE_TO_ONE is tested first, so a tag holding both markers is treated as
        // one-to-one.
        if (statusTag.contains(TAG_ONE_TO_ONE)) {
            newMessage.setSender(notificationTextInfo.getTitle());
            newMessage.setText(text);

        } else if (statusTag.contains(TAG_GROUP)) {
            // find first GROUP_MESSAGE_SEPARATOR
            newMessage.setGroup(notificationTextInfo.getTitle());
            int separatorIndex = text.indexOf(GROUP_MESSAGE_SEPARATOR);
            // A group text with no colon has no sender part, so it is dropped rather than shown
            // without a sender.
            if (separatorIndex == -1) return null;

            // Only the first colon splits the text, so "Ann: at 10:30" gives sender "Ann" and text
            // "at 10:30".
            newMessage.setSender(text.substring(0, separatorIndex));
            // Skips the colon and a space after it, if any. For example, "Ann: hi" gives sender
            // "Ann" and text "hi".
            String body = text.substring(separatorIndex + 1);
            newMessage.setText(body.startsWith(" ") ? body.substring(1) : body);

        } else {
            // Tags that contain neither marker are ignored.
            return null;
        }

        return newMessage;
    }

    @Override
    public int getCode() {
        return Constants.CODE_FACEBOOK_MESSENGER;
    }

    @Override
    public String getPackage() {
        return PACKAGE_NAME;
    }

}
