/*
 * Serializable holder for one text message and its sender's contact details. Phone number and body
 * start as empty strings, while photo URI and contact name stay null until set. The setters store
 * whatever they are given, including null.
 */
package com.telvitor.dashlinq.entity;

import java.io.Serializable;

public class SMSInfo implements Serializable {
    private String photoStringUri;
    private String contactName;
    private String contactPhoneNumber = "";
    private String smsBody = "";

    public SMSInfo() {
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public String getPhotoStringUri() {
        return photoStringUri;
    }

    public String getSmsBody() {
        return smsBody;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }

    public void setPhotoStringUri(String photoStringUri) {
        this.photoStringUri = photoStringUri;
    }

    public void setSmsBody(String smsBody) {
        this.smsBody = smsBody;
    }

}
