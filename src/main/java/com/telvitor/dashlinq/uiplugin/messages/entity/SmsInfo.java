package com.telvitor.dashlinq.uiplugin.messages.entity;

/**
 * This is a simple data class which contains a phone number
 * and a content of a text of an SMS-message.
 */
public class SmsInfo {

    private String mPhone;

    private String mText;

    /**
     * Values are stored as given; null for either is not rejected.
     */
    public SmsInfo(final String phone, final String text) {
        this.mPhone = phone;
        this.mText = text;
    }

    public String getPhone() {
        return this.mPhone;
    }

    public String getText() {
        return this.mText;
    }

}
