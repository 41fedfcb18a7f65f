/*
 * Keeps a process-wide cache of device contacts with their phone numbers, filled on a background
 * thread. get returns a lazily created singleton. requestPrepareContacts starts a LoaderRunnable
 * thread unless contacts permission is missing, a load is already running, or a non-empty cache is
 * under five minutes old. The runnable reads each contact and its numbers from the contacts
 * provider, then always hands its list to the callback. The callback replaces the cache, clears
 * the thread field and stamps the update time under the instance lock. getContacts returns a copy,
 * so callers can iterate while a reload replaces the cache.
 */
package com.telvitor.dashlinq.speechtotext;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.telvitor.utils.PermissionsUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class ContactDataLoader {
    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes.
     */
    private final static long CACHED_CONTACTS_ACTUAL_TIME = 1000 * 60 * 5;
    /**
     * volatile so the double-checked lock in get() publishes a fully built instance.
     */
    private static volatile ContactDataLoader mContactDataLoader;
    private final List<SimpleContact> mCachedContacts = new ArrayList<>();
    /**
     * Invoked on the loader thread, not the caller's.
     */
    private final LoaderRunnableCallback mLoaderRunnableCallback = new LoaderRunnableCallback() {
        @Override
        public void onResult(List<SimpleContact> contacts) {
            onFinishLoadContacts(contacts);
        }
    };
    private Thread mActiveThread;
    private volatile boolean mIsPreparing;
    private volatile long mLastUpdateTime;

    private synchronized void applyContacts(List<SimpleContact> contacts) {
        mCachedContacts.clear();
        mCachedContacts.addAll(contacts);
    }

    private synchronized int cachedContactsCount() {
        return mCachedContacts.size();
    }

    /**
     * The local copy means the common path reads the volatile field only once.
     */
    public static ContactDataLoader get() {
        ContactDataLoader contactDataLoader = mContactDataLoader;
        if (contactDataLoader == null) {
            synchronized (ContactDataLoader.class) {
                contactDataLoader = mContactDataLoader;
                if (contactDataLoader == null) {
                    mContactDataLoader = contactDataLoader = new ContactDataLoader();
                }
            }
        }
        return contactDataLoader;
    }

    private synchronized boolean isPreparing() {
        return mIsPreparing;
    }

    private synchronized long lastUpdateTime() {
        return mLastUpdateTime;
    }

    /**
     * The time is stamped even when the list is empty, but an empty cache fails the count check,
     * so the next request reloads.
     */
    private synchronized void onFinishLoadContacts(List<SimpleContact> contacts) {
        applyContacts(contacts);
        mActiveThread = null;
        setPreparing(false);
        setLastUpdateTime(System.currentTimeMillis());
    }

    private synchronized void setLastUpdateTime(long time) {
        mLastUpdateTime = time;
    }

    private synchronized void setPreparing(boolean preparing) {
        mIsPreparing = preparing;
    }

    /**
     * A copy, so a reload cannot change the list under an iterating caller.
     */
    synchronized List<SimpleContact> getContacts() {
        return new ArrayList<>(mCachedContacts);
    }

    /**
     * For example, last update 2 minutes ago with 40 cached contacts returns early; the same with
     * 0 contacts starts a load.
     */
    public synchronized void requestPrepareContacts(final Context context) {
        if (!PermissionsUtils.isAvailableReadContacts(context)) {
            return;
        }
        if (isPreparing() && mActiveThread != null) {
            return;
        }
        // Cached contacts are still fresh enough
        if (System.currentTimeMillis() - lastUpdateTime() < CACHED_CONTACTS_ACTUAL_TIME && cachedContactsCount() != 0) {
            return;
        }
        try {
            setPreparing(true);
            // The application context is passed, so the thread holds no activity.
            mActiveThread = new Thread(new LoaderRunnable(mLoaderRunnableCallback, context.getApplicationContext()));
            mActiveThread.setPriority(Thread.MAX_PRIORITY);
            mActiveThread.start();
        } catch (Throwable tr) {
            tr.printStackTrace();
            mActiveThread = null;
            setPreparing(false);
        }
    }

    private interface LoaderRunnableCallback {
        void onResult(List<SimpleContact> contacts);
    }

    /**
     * If the soft-referenced context has been cleared, the runnable reports an empty list.
     */
    private final static class LoaderRunnable implements Runnable {
        private final SoftReference<Context> mAppSoftReferenceContext;
        private final LoaderRunnableCallback mRunnableCallback;

        private LoaderRunnable(LoaderRunnableCallback callback, Context context) {
            mRunnableCallback = callback;
            mAppSoftReferenceContext = new SoftReference<>(context);
        }

        @Override
        public void run() {

            ArrayList<SimpleContact> allContacts = new ArrayList<>();
            try {
                Context context = mAppSoftReferenceContext.get();
                if (context != null) {
                    ContentResolver cr = context.getContentResolver();
                    Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                            new String[]{ContactsContract.Contacts._ID,
                                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                                    ContactsContract.PhoneLookup.PHOTO_URI,
                                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
                            }, null, null, null);
                    if (cur != null) {
                        if (cur.getCount() > 0) {
                            final int colId = cur.getColumnIndex(ContactsContract.Contacts._ID);
                            final int colDisplayName = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                            final int colImageUrl = cur.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI);
                            final int colHasPhone = cur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
                            while (cur.moveToNext()) {
                                final String id = cur.getString(colId);
                                final String name = cur.getString(colDisplayName);
                                final String photo = cur.getString(colImageUrl);
                                SimpleContact contact = new SimpleContact();
                                // HAS_PHONE_NUMBER comes back as text; contacts with 0 are still
                                // added, with an empty phone list.
                                if (Integer.parseInt(cur.getString(colHasPhone)) > 0) {
                                    final Cursor pCur = cr.query(
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                            new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                            new String[]{id}, null);
                                    if (pCur != null) {
                                        if (pCur.getColumnCount() > 0) {
                                            while (pCur.moveToNext()) {
                                                contact.mPhones.add(pCur.getString(0));
                                            }
                                        }
                                        pCur.close();
                                    } else {
                                        // When the phone query returns no cursor, the contact is
                                        // skipped and not added.
                                        continue;
                                    }
                                }

                                contact.mId = id;
                                contact.mName = name;
                                contact.mPhoto = photo;

                                allContacts.add(contact);
                            }
                        }
                        cur.close();
                    }
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            } finally {
                // Runs even after an exception, so preparing is always cleared and the contacts
                // read so far replace the cache.
                mRunnableCallback.onResult(allContacts);
            }
        }
    }
}
