/*
 * Receives notifications through onNotificationPosted and tries the parsers in the order they are
 * added. Parsers whose code is not in the supported set, or that report themselves disabled, are
 * skipped. The first parser that returns a message wins; the message then gets reply info and the
 * posting app's icon and is queued through onMessage. getPermissions collects the permissions of
 * the supported parsers only, and setSupportedApps swaps the set for later calls.
 */
package com.telvitor.dashlinq.uiplugin.messages.worker;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;

import com.telvitor.dashlinq.uiplugin.messages.entity.NewMessage;
import com.telvitor.dashlinq.uiplugin.messages.entity.NotificationReplyInfo;
import com.telvitor.dashlinq.uiplugin.messages.parser.FacebookMessengerParser;
import com.telvitor.dashlinq.uiplugin.messages.parser.NotificationParser;
import com.telvitor.dashlinq.uiplugin.messages.parser.SlackParser;
import com.telvitor.dashlinq.uiplugin.messages.parser.TelegramParser;
import com.telvitor.dashlinq.uiplugin.messages.parser.WhatsAppParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns messenger notifications into messages through the parser of each supported app (by
 * parser code). The reply goes through the notification's action that takes remote input.
 */
public class NotificationWorker extends BaseWorker {

    /**
     * Filled once in the constructor; this order decides which parser gets the first try at a
     * notification.
     */
    private final List<NotificationParser> mAllParsers = new ArrayList<>();
    /**
     * Read directly by getPermissions and onNotificationPosted, so it must not be null.
     */
    private Set<Integer> mSupportedApps;

    public NotificationWorker(Context context, Set<Integer> supportedApps) {
        super(context);
        mAllParsers.add(new FacebookMessengerParser(context));
        mAllParsers.add(new WhatsAppParser(context));
        mAllParsers.add(new TelegramParser(context));
        mAllParsers.add(new SlackParser(context));
        mSupportedApps = supportedApps;
    }

    public void setSupportedApps(Set<Integer> supportedApps) {
        mSupportedApps = supportedApps;
    }

    public Collection<String> getPermissions() {
        // A LinkedHashSet merges permissions that several parsers ask for into one entry and keeps
        // the order they were first seen.
        Set<String> permissions = new LinkedHashSet<>();
        for (NotificationParser parser : mAllParsers) {
            if (mSupportedApps.contains(parser.getCode())) {
                permissions.addAll(parser.getPermissions());
            }
        }
        return permissions;
    }

    public void onNotificationPosted(StatusBarNotification notification) {
        // Null notifications and notifications arriving while the worker is inactive are dropped
        // before any parser runs.
        if (notification == null || !isActive()) {
            return;
        }
        for (NotificationParser parser : mAllParsers) {
            if (!mSupportedApps.contains(parser.getCode()) || !parser.isEnabled(mContext)) {
                continue;
            }
            // A null result means this parser does not take the notification, and the loop moves
            // on to the next parser.
            NewMessage message = parser.parse(notification);
            if (message != null) {
                // Stays null when the notification has no action with remote input; the message
                // then carries no reply path.
                message.setReplyInfo(findReplyInfo(notification.getNotification()));
                try {
                    // If the package cannot be resolved, the message is queued without an icon
                    // instead of being dropped.
                    message.setApplicationIcon(mContext.getPackageManager().getApplicationIcon(notification.getPackageName()));
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                onMessage(message);
                // Returning here means one notification yields at most one message, even if a
                // later parser would also accept it.
                return;
            }
        }
    }

    private static NotificationReplyInfo findReplyInfo(Notification notification) {
        if (notification.actions == null) {
            return null;
        }
        // The first action with at least one remote input becomes the reply action and any later
        // ones are ignored. The notification's extras are kept with it, and ReplyHelper copies
        // them into the reply results.
        for (Notification.Action action : notification.actions) {
            RemoteInput[] remoteInputs = action.getRemoteInputs();
            if (remoteInputs != null && remoteInputs.length > 0) {
                return new NotificationReplyInfo(notification.extras, action, remoteInputs, action.actionIntent);
            }
        }
        return null;
    }
}
