/*
 * Holds one incoming message: a fixed code and application name, plus a mutable sender, group,
 * text, icons, reply details and callback intent. fromBundle and toBundle convert to and from a
 * Bundle under the keys code, app, sender, group and text, so icons, reply info and the intent are
 * lost in that round trip. equals and hashCode compare only application, sender, group and text,
 * and ignore the code and the other fields.
 */
package com.telvitor.dashlinq.uiplugin.messages.entity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

public class NewMessage {
    private final int mCode;
    private final String mApplication;

    private String mSender;

    private String mGroup;

    private String mText;

    private Drawable mUserIcon;

    private Drawable mApplicationIcon;

    private MessageReplyInfo mReplyInfo;

    private Intent mCallbackIntent;

    public NewMessage(int code, String application) {
        mCode = code;
        mApplication = application;
    }

    /**
     * Missing keys yield 0 for the code and null for the strings, because Bundle getters default
     * that way.
     */
    public static NewMessage fromBundle(Bundle bundle) {
        NewMessage newMessage = new NewMessage(bundle.getInt("code"), bundle.getString("app"));
        newMessage.setSender(bundle.getString("sender"));
        newMessage.setGroup(bundle.getString("group"));
        newMessage.setText(bundle.getString("text"));

        return newMessage;
    }

    public static Bundle toBundle(NewMessage message) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", message.getCode());
        bundle.putString("app", message.getApplication());
        bundle.putString("sender", message.getSender());
        bundle.putString("group", message.getGroup());
        bundle.putString("text", message.getText());

        return bundle;
    }

    /**
     * Application, sender and text must be non-null on this object, or the comparison throws
     * NullPointerException. Only the group is null-tolerant, and a null group matches only another
     * null group. Two messages that differ only in code or icons compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NewMessage)) {
            return false;
        }

        NewMessage that = (NewMessage) o;

        if (!getApplication().equals(that.getApplication())) {
            return false;
        }
        if (!getSender().equals(that.getSender())) {
            return false;
        }
        if (getGroup() != null ? !getGroup().equals(that.getGroup()) : that.getGroup() != null) {
            return false;
        }
        return getText().equals(that.getText());

    }

    public String getApplication() {
        return mApplication;
    }

    public Drawable getApplicationIcon() {
        return mApplicationIcon;
    }

    public Intent getCallbackIntent() {
        return mCallbackIntent;
    }

    public int getCode() {
        return mCode;
    }

    public String getGroup() {
        return mGroup;
    }

    public MessageReplyInfo getReplyInfo() {
        return mReplyInfo;
    }

    public String getSender() {
        return mSender;
    }

    public String getText() {
        return mText;
    }

    public Drawable getUserIcon() {
        return mUserIcon;
    }

    /**
     * Mixes the same four fields as equals with the usual 31 multiplier, so equal messages share a
     * hash; a null group contributes 0.
     */
    @Override
    public int hashCode() {
        int result = getApplication().hashCode();
        result = 31 * result + getSender().hashCode();
        result = 31 * result + (getGroup() != null ? getGroup().hashCode() : 0);
        result = 31 * result + getText().hashCode();
        return result;
    }

    /**
     * A message counts as a group message whenever any group string is set, even an empty one.
     */
    public boolean isGroup() {
        return getGroup() != null;
    }

    public void setApplicationIcon(Drawable applicationIcon) {
        mApplicationIcon = applicationIcon;
    }

    public void setCallbackIntent(Intent callbackIntent) {
        mCallbackIntent = callbackIntent;
    }

    public void setGroup(String group) {
        this.mGroup = group;
    }

    public void setReplyInfo(MessageReplyInfo replyInfo) {
        mReplyInfo = replyInfo;
    }

    public void setSender(String sender) {
        this.mSender = sender;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public void setUserIcon(Drawable userIcon) {
        mUserIcon = userIcon;
    }

    /**
     * Prints the user icon under the label mIcon and leaves out the application icon.
     */
    @Override
    public String toString() {
        return "NewMessage{"
                + "mCode="
                + mCode
                + ", mApplication='"
                + mApplication
                + '\''
                + ", mSender='"
                + mSender
                + '\''
                + ", mGroup='"
                + mGroup
                + '\''
                + ", mText='"
                + mText
                + '\''
                + ", mIcon="
                + mUserIcon
                + ", mReplyInfo="
                + mReplyInfo
                + ", mCallbackIntent="
                + mCallbackIntent
                + '}';
    }
}
