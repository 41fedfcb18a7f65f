/*
 * Converts WhatsApp notifications into NewMessage objects. When the sender maps to a contact, it
 * also attaches an intent that opens a WhatsApp voice call. Only notifications with id 1 and a
 * usable title are parsed. An untagged notification is read as one message, possibly "sender:
 * text" from a group, and is remembered in mNullMessage. A tagged one is read as a direct or group
 * chat and checked against the last message stored for its tag and against the remembered untagged
 * message, so repeats return null.
 */
package com.telvitor.dashlinq.uiplugin.messages.parser;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.uiplugin.messages.Constants;
import com.telvitor.dashlinq.uiplugin.messages.entity.NewMessage;
import com.telvitor.dashlinq.uiplugin.messages.entity.NotificationTextInfo;
import com.telvitor.dashlinq.uiplugin.messages.util.NotificationUtil;
import com.telvitor.utils.ContactsUtil;
import com.telvitor.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(19)
public class WhatsAppParser extends BaseParser {

    private static final String TAG = "WhatsAppParser";

    private static final String PACKAGE_NAME = "com.whatsapp";

    private static final String APPLICATION = "WhatsApp";

    /**
     * The first group is greedy, so the last "@" splits the title. "Ann @ Family" gives "Ann" and
     * "Family" after trimming, and "a@b@c" gives "a@b" and "c".
     */
    private static final Pattern GROUP_MESSAGE_PATTERN_TITLE = Pattern.compile("(.+)@(.+)");
    /**
     * Both groups are greedy, so the split falls at the last colon that has at least one character
     * after it.
     */
    private static final Pattern GROUP_MESSAGE_PATTERN_MESSAGE = Pattern.compile("(.+):(.+)");

    /**
     * Keeps the last parsed message per tag, so a notification whose content equals what its
     * conversation already produced, by NewMessage.equals, can be dropped.
     */
    private Map<String, NewMessage> mMessages = new HashMap<>();
    /**
     * Holds the message from the latest untagged notification. The next tagged notification that
     * reaches the comparison below clears it.
     */
    private NewMessage mNullMessage = null;

    /**
     * Kept for the contact lookups that run inside parse.
     */
    private Context mContext;

    public WhatsAppParser(Context context) {
        super(context, R.string.provider_whatsapp);
        mContext = context;
    }

    @Override
    public List<String> getPermissions() {
        // READ_CONTACTS is required because parse resolves senders through ContactsUtil.
        return Collections.singletonList(Manifest.permission.READ_CONTACTS);
    }

    @Override
    public NewMessage parse(StatusBarNotification notification) {
        final String currentPackage = notification.getPackageName();

        if (!getPackage().equalsIgnoreCase(currentPackage))
            return null;

        NotificationTextInfo notificationTextInfo = NotificationUtil.extractTextInfo(notification.getNotification());
        // Title and text must be non-null before they go through StringUtils.removeNewLines.
        // Emptiness is checked only afterwards, on the cleaned title.
        if (notificationTextInfo == null || notificationTextInfo.getTitle() == null || notificationTextInfo.getText() == null)
            return null;

        notificationTextInfo.setTitle(StringUtils.removeNewLines(notificationTextInfo.getTitle()));
        notificationTextInfo.setText(StringUtils.removeNewLines(notificationTextInfo.getText()));

        if (TextUtils.isEmpty(notificationTextInfo.getTitle()))
            return null;

        // A notification titled with the app name itself, in any letter case, is skipped.
        if (APPLICATION.equalsIgnoreCase(notificationTextInfo.getTitle()))
            return null;

        if (notification.getId() != 1)
            return null;


        NewMessage newMessage = new NewMessage(getCode(), getApplication());

        Matcher matcher;
        String tag = notification.getTag();
        if (tag == null) {
            // An untagged notification that has text lines is skipped; only a single-text
            // notification is read here.
            if (notificationTextInfo.getTextLines() != null)
                return null;

            newMessage.setSender(notificationTextInfo.getTitle());
            newMessage.setText(notificationTextInfo.getText());

            // The text counts as a group line only when its prefix is a global phone number or a
            // name found in contacts. In that case the title becomes the group, and the prefix and
            // remainder become sender and text.
            matcher = GROUP_MESSAGE_PATTERN_MESSAGE.matcher(notificationTextInfo.getText());
            if (matcher.matches()) {
                String phoneNumber = matcher.group(1);
                boolean isPhoneValid = PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber);

                if (isPhoneValid || ContactsUtil.isNameInContacts(mContext, phoneNumber)) {
                    newMessage.setGroup(notificationTextInfo.getTitle());
                    newMessage.setSender(matcher.group(1).trim());
                    newMessage.setText(matcher.group(2).trim());
                }
            }

            // The message is remembered so that the next tagged notification carrying the same
            // message can be dropped.
            mNullMessage = newMessage;

            return newMessage;
        }

        // A tag containing "-" marks a group chat, whose title must hold "sender@group".
        boolean isGroupMessage = tag.contains("-");
        if (isGroupMessage) {

            matcher = GROUP_MESSAGE_PATTERN_TITLE.matcher(notificationTextInfo.getTitle());
            if (!matcher.matches())
                return null;

            newMessage.setSender(matcher.group(1).trim());
            newMessage.setGroup(matcher.group(2).trim());
            newMessage.setText(notificationTextInfo.getText());

        } else {
            newMessage.setSender(notificationTextInfo.getTitle());
            newMessage.setText(notificationTextInfo.getText());
        }


        // A repeat for the same tag is dropped unless its sort key is "1" and it has no public
        // version. Below API 21 the public version is not checked. A null sort key fails the "1"
        // test, so the repeat is dropped.
        if (mMessages.containsKey(tag) && mMessages.get(tag).equals(newMessage)) {
            if ("1".equalsIgnoreCase(notification.getNotification().getSortKey())) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && notification.getNotification().publicVersion != null) {
                    return null;
                }

            } else {
                return null;
            }
        }

        // The message is stored before the checks below, so the tag's entry always holds the
        // latest parsed content even when null is returned.
        mMessages.put(tag, newMessage);

        if (mNullMessage != null) {
            // The remembered untagged message is cleared on this first comparison, whether or not
            // it matches.
            NewMessage nullMessage = mNullMessage;
            mNullMessage = null;

            if (isGroupMessage) {
                // Containment covers an untagged title "Family" with text "Ann: hi", where Ann was
                // not recognised as a contact. That left sender "Family", so a later tagged "Ann @
                // Family" with text "hi" is dropped.
                if (nullMessage.getText().contains(newMessage.getText()) && newMessage.getGroup().contains(nullMessage.getSender())) {
                    return null;
                }
            } else {
                // For a direct chat, the message counts as a duplicate only when both sender and
                // text match, ignoring case.
                if (nullMessage.getSender().equalsIgnoreCase(newMessage.getSender()) &&
                        nullMessage.getText().equalsIgnoreCase(newMessage.getText())) {
                    return null;
                }
            }
        }

        // A result of -1 means no contact was found; the checks below rely on that value.
        long contactId = ContactsUtil.getIdForWhatsappCall(mContext, newMessage.getSender());

        //try to cut off the phone
        if (contactId == -1 && !TextUtils.isEmpty(newMessage.getSender()) && newMessage.getSender().contains("):")) {
            int openCover = newMessage.getSender().indexOf("(");
            // The "(" must come before "):"; the text before "(" is then retried as the name. For
            // example, "Ann (m): hi" looks up "Ann".
            if (openCover >= 0 && newMessage.getSender().indexOf("):") > openCover) {
                String name = newMessage.getSender().substring(0, openCover).trim();
                contactId = ContactsUtil.getIdForWhatsappCall(mContext, name);
            }
        }

        if (contactId != -1) {
            Intent whatsappCallIntent = new Intent();
            whatsappCallIntent.setAction(Intent.ACTION_VIEW);
            String appSpecificId = contactId + "";
            // The intent views the contact data row with WhatsApp's VoIP call MIME type and is
            // limited to the WhatsApp package.
            whatsappCallIntent.setDataAndType(Uri.parse("content://com.android.contacts/data/" + appSpecificId),
                    "vnd.android.cursor.item/vnd.com.whatsapp.voip.call");
            whatsappCallIntent.setPackage(getPackage());
            newMessage.setCallbackIntent(whatsappCallIntent);
        }

        return newMessage;
    }

    @Override
    public int getCode() {
        return Constants.CODE_WHATSAPP;
    }

    @Override
    public String getPackage() {
        return PACKAGE_NAME;
    }
}
