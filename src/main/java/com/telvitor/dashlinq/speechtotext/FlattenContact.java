/*
 * Adds only mPhone; every other field comes from BaseContact.
 */
package com.telvitor.dashlinq.speechtotext;

/**
 * A contact with one of its phone numbers: one row in the contact choice.
 */
class FlattenContact extends BaseContact {
    String mPhone;
}
