/*
 * Looks up contact data through the Android contacts provider: a phone number maps to a contact
 * id, a display name, a yes/no membership check or a WhatsApp-call data row id, and a contact id
 * maps to its photo as a Bitmap. Each method runs one ContentResolver query and reads only the
 * rows it needs. When nothing is found, the methods return -1 for ids, the input number for names,
 * null for photos and false for the check.
 */
package com.telvitor.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayInputStream;

public class ContactsUtil {

    /**
     * Queries PhoneLookup's filter URI with the URL-encoded number, so the provider does the
     * number matching. The loop visits every match and keeps the _ID of the last one. The result
     * stays -1 when nothing matches, when the cursor is null or when an IllegalArgumentException
     * is thrown.
     */
    public static long getContactIdFromNumber(Context context, String number) {
        long contactId = -1;
        try {
            // define the columns I want the query to return
            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID};

            // encode the phone number and build the filter URI
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

            // query time
            Cursor c = context.getContentResolver().query(contactUri, projection, null, null, null);
            if (c == null)
                return -1;

            while (c.moveToNext()) {
                contactId = c.getLong(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            }
            c.close();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return contactId;
    }

    /**
     * Returns the DISPLAY_NAME of the first PhoneLookup match and otherwise falls back to the
     * number itself. For example, "5551234" with no matching contact comes back as "5551234", so
     * callers get something displayable.
     */
    public static String getContactName(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        final Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return phoneNumber;
        }
        String contactName = null;
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        if (!cursor.isClosed())
            cursor.close();

        // A null name covers both the case of no matching row and the case of a row whose name
        // column is null.
        if (contactName == null)
            return phoneNumber;

        return contactName;
    }

    /**
     * Builds the photo sub-directory URI under the contact's id and decodes the PHOTO blob from
     * its first row.
     */
    public static Bitmap getContactPhoto(Context context, long contactID) {
        Uri contactUri = null;
        try {
            contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
            Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            Cursor cursor = context.getContentResolver().query(photoUri,
                    new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
            if (cursor == null) {
                return null;
            }
            // The inner finally closes the cursor even when the method returns early from inside
            // the if.
            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                    }
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            // Any exception is printed and the method falls through to return null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the Data row whose DISPLAY_NAME equals the given string and whose MIME type is the
     * WhatsApp voice-call item type, and returns its _ID or -1 when there is none. Rows are sorted
     * by display name and only the first is read.
     */
    public static long getIdForWhatsappCall(Context context, String phone) {
        ContentResolver cr = context.getContentResolver();
        String where = ContactsContract.Data.DISPLAY_NAME + "=? and " + ContactsContract.Data.MIMETYPE + "=?";
        String whatsappCallType = "vnd.android.cursor.item/vnd.com.whatsapp.voip.call";
        String[] params = new String[]{phone, whatsappCallType};
        String[] projection = new String[]{ContactsContract.Data._ID};
        Cursor cursor = null;
        try {
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, where, params, ContactsContract.Contacts.DISPLAY_NAME);
            if (cursor != null && cursor.getCount() != 0) {
                // On a fresh cursor, moveToNext moves to the first row, and the count check
                // guarantees that row exists.
                cursor.moveToNext();
                return cursor.getInt(cursor.getColumnIndex(ContactsContract.Data._ID));
            }
            return -1L;


        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns true when any Data row holds exactly this string in the phone NUMBER column. The
     * comparison is plain SQL equality, so differently formatted forms of the same number do not
     * match, unlike the PhoneLookup queries above.
     */
    public static boolean isNameInContacts(Context context, String number) {

        ContentResolver cr = context.getContentResolver();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{ContactsContract.Data._ID};
        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
        String[] selectionArgs = new String[]{number};
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, projection, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.moveToNext()) {
                return true;
            }
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
