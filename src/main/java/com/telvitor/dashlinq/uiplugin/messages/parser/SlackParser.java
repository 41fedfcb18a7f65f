/*
 * Converts Slack notifications into NewMessage objects for direct messages only. parse rejects
 * notifications from other packages and those that carry a public version. It also rejects those
 * with an empty title or text, and those whose trimmed title starts with "#" followed by at least
 * one character. For the rest, the title becomes the sender and the text the message body.
 */
package com.telvitor.dashlinq.uiplugin.messages.parser;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.uiplugin.messages.Constants;
import com.telvitor.dashlinq.uiplugin.messages.entity.NewMessage;
import com.telvitor.dashlinq.uiplugin.messages.entity.NotificationTextInfo;
import com.telvitor.dashlinq.uiplugin.messages.util.NotificationUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(21)
public class SlackParser extends BaseParser {

    private static final String PACKAGE_NAME = "com.Slack";

    /**
     * ".+" needs at least one character after "#", so a title of "#" alone does not match.
     */
    private static final Pattern GROUP_MESSAGE_PATTERN_TITLE = Pattern.compile("^#(.+)");

    public SlackParser(Context context) {
        super(context, R.string.provider_slack);
    }

    @Override
    public NewMessage parse(StatusBarNotification notification) {
        final String currentPackage = notification.getPackageName();
        if (!getPackage().equalsIgnoreCase(currentPackage)) {
            return null;
        }

        Notification notif = notification.getNotification();
        // Notification.publicVersion exists from API level 21, which is why the class targets that
        // level. Any notification that sets a public version is dropped here.
        if (notif.publicVersion != null) {
            return null;
        }

        NotificationTextInfo notificationTextInfo = NotificationUtil.extractTextInfo(notification.getNotification());
        if (notificationTextInfo == null) return null;
        if (TextUtils.isEmpty(notificationTextInfo.getTitle()) || TextUtils.isEmpty(notificationTextInfo.getText()))
            return null;

        // The title is trimmed before matching, so "  #general" is also treated as a channel title
        // and discarded.
        Matcher matcher = GROUP_MESSAGE_PATTERN_TITLE.matcher(notificationTextInfo.getTitle().trim());
        if (matcher.matches()) {
            return null;
        }

        NewMessage newMessage = new NewMessage(getCode(), getApplication());
        // Sender and body are taken untrimmed; the trim above only affects the channel test.
        newMessage.setSender(notificationTextInfo.getTitle());
        newMessage.setText(notificationTextInfo.getText());

        return newMessage;
    }

    @Override
    public int getCode() {
        return Constants.CODE_SLACK;
    }

    @Override
    public String getPackage() {
        return PACKAGE_NAME;
    }
}
