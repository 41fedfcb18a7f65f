/*
 * Builds a message from a received SMS broadcast. The intent is parsed by SmsUtil and SMS with no
 * text are dropped. The sender is resolved through the contacts, and the message gets SmsReplyInfo
 * so that ReplyHelper answers by SMS to the same number. It is then queued through onMessage.
 * getPermissions returns a fixed list covering receiving, sending, contact lookup and phone state.
 */
package com.telvitor.dashlinq.uiplugin.messages.worker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telvitor.dashlinq.uiplugin.messages.Constants;
import com.telvitor.dashlinq.uiplugin.messages.entity.NewMessage;
import com.telvitor.dashlinq.uiplugin.messages.entity.SmsInfo;
import com.telvitor.dashlinq.uiplugin.messages.entity.SmsReplyInfo;
import com.telvitor.dashlinq.uiplugin.messages.util.SmsUtil;
import com.telvitor.utils.ContactsUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Turns a received SMS into a message: the sender is the contact's name where the number is in
 * the contacts, and the reply goes back by SMS to the number.
 */
public class SmsWorker extends BaseWorker {

    public SmsWorker(Context context) {
        super(context);
    }

    public Collection<String> getPermissions() {
        return Arrays.asList(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
    }

    public void onSmsReceived(Intent intent) {
        if (!isActive()) {
            return;
        }
        SmsInfo sms = SmsUtil.parseSms(intent);
        // An intent that cannot be parsed, or an SMS with an empty body, produces no message.
        if (sms == null || TextUtils.isEmpty(sms.getText())) {
            return;
        }
        NewMessage message = new NewMessage(Constants.CODE_SMS, "SMS");
        String name = null;
        try {
            // Without contacts permission the lookup throws SecurityException; catching it lets
            // the message still go out under the bare number.
            name = ContactsUtil.getContactName(mContext, sms.getPhone());
        } catch (SecurityException ignored) {
        }
        // The number is the fallback whenever the lookup gives null or an empty name, for example
        // for a number that has no contact.
        message.setSender(TextUtils.isEmpty(name) ? sms.getPhone() : name);
        message.setText(sms.getText());
        // The raw number is kept for the reply even when the sender shows a contact name.
        message.setReplyInfo(new SmsReplyInfo(sms.getPhone()));
        onMessage(message);
    }
}
