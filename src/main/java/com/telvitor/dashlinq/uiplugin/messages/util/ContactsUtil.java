/*
 * Looks up contact data through the Android contacts provider: ids and names by phone number,
 * photos by contact id, WhatsApp call rows by display name, and whether a value appears in any
 * data row. Each method runs one ContentResolver query and closes its cursor before returning, and
 * nothing is shared between calls. Not-found results come back as -1, null or false, or, for
 * names, as the input phone itself.
 */
package com.telvitor.dashlinq.uiplugin.messages.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayInputStream;

import javax.annotation.Nullable;

public class ContactsUtil {

    /**
     * Resolves a phone number to a contact _ID via PhoneLookup and returns -1 when no row matches.
     * The loop overwrites contactId on each row, so with several matches the last row wins. An
     * IllegalArgumentException, such as getColumnIndexOrThrow raises for a missing column, is
     * printed, and the value found so far is returned.
     */
    public static long getContactIdFromNumber(final Context context, final String contactNumber) {
        long contactId = -1;

        try {
            // Encoding keeps characters such as '#' or '/' in the number from being read as URI
            // syntax when the number is appended as a path segment.
            final String UriContactNumber = Uri.encode(contactNumber);

            final Cursor cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, UriContactNumber),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},
                    null,
                    null,
                    null
            );

            while (cursor.moveToNext()) {
                contactId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            }

            cursor.close();

        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        }

        return contactId;
    }

    /**
     * Returns the display name of the first contact matching the phone. It falls back to the phone
     * string itself when the query gives no cursor, no rows or a null name, so callers always get
     * something they can display.
     */
    public static String getContactName(final Context context, final String phone) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        String[] projection = new String[]{ContactsContract.Contacts.DISPLAY_NAME};

        String contactName = null;
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor == null) {
            return phone;
        } else {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return contactName != null ? contactName : phone;
    }

    /**
     * Reads the contact's photo blob from its Photo subdirectory and decodes it. Any exception
     * during the query or decoding is printed and becomes null, as do a missing cursor, no row or
     * a null blob.
     */
    @Nullable
    public static Bitmap getContactPhoto(final Context context, final long contactId) {
        try {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            Cursor cursor = context.getContentResolver().query(
                    uri,
                    new String[]{ContactsContract.Contacts.Photo.PHOTO},
                    null,
                    null,
                    null
            );

            if (cursor == null) {
                return null;
            }

            try {
                if (cursor.moveToFirst()) {
                    final byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                    }
                }
            } finally {
                // The inner finally closes the cursor even when decoding returns or throws, and it
                // runs before the outer catch.
                cursor.close();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the first Data row, ordered by display name, whose display name equals the given
     * string and whose MIME type is WhatsApp's voip-call type. Returns that row's _ID, read as an
     * int and widened to long, or -1 when nothing matches.
     */
    public static long getIdForWhatsappCall(final Context context, final String number) {
        final ContentResolver cr = context.getContentResolver();
        final String[] projection = new String[]{ContactsContract.RawContacts._ID};
        final String selection = ContactsContract.Data.DISPLAY_NAME + "=? and " +
                ContactsContract.Data.MIMETYPE + "=?";
        final String[] selArgs = new String[]{number, "vnd.android.cursor.item/vnd.com.whatsapp.voip.call"};
        final String order = ContactsContract.Data.DISPLAY_NAME;
        Cursor mCursor = null;

        try {
            mCursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selArgs, order);
            if (mCursor != null && mCursor.getCount() != 0) {
                mCursor.moveToNext();
                final long _id = mCursor.getInt(mCursor.getColumnIndex(ContactsContract.RawContacts._ID));

                return _id;
            }

            return -1;
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }

    public static boolean isNameInContacts(final Context context, final String name) {
        final ContentResolver cr = context.getContentResolver();
        final Uri uri = ContactsContract.Data.CONTENT_URI;
        final String[] projection = new String[]{ContactsContract.Data._ID};
        final String[] selArgs = new String[]{name};
        Cursor mCursor = null;

        try {
            // Matches the raw data1 column for rows of any MIME type, so a name, phone or email
            // stored there all count, and one row is enough to return true.
            mCursor = cr.query(uri, projection, "data1 = ?", selArgs, null);

            if (mCursor != null && mCursor.moveToNext()) {
                return true;
            }
            return false;
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }
}
