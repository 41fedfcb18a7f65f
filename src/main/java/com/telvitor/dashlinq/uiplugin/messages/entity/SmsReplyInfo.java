/*
 * Reply details for an SMS message: just the phone number to reply to, fixed at construction.
 */
package com.telvitor.dashlinq.uiplugin.messages.entity;

public class SmsReplyInfo extends MessageReplyInfo {

    private String mPhoneNumber;

    public SmsReplyInfo(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }
}
