/*
 * Defines the contract that each app parser fulfils. parse turns a status-bar notification into a
 * NewMessage, or returns null when the notification does not apply. The other methods give the
 * parser's code, name, source package, permissions and enabled state.
 */
package com.telvitor.dashlinq.uiplugin.messages.parser;

import android.annotation.TargetApi;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.telvitor.dashlinq.uiplugin.messages.entity.NewMessage;

import java.util.List;

@TargetApi(19)
public interface NotificationParser {

    NewMessage parse(StatusBarNotification notification);

    int getCode();

    String getApplication();

    List<String> getPermissions();

    boolean isEnabled(Context context);

    String getPackage();
}
