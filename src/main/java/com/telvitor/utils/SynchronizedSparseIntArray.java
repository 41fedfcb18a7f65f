/*
 * Wraps a SparseIntArray so every read and write holds this wrapper's monitor. Bulk changes (put
 * with an array of keys, setAll) happen under one lock, so other threads see all of a change or
 * none of it. getClonedSparseIntArray hands out a copy that can be iterated without holding the
 * lock.
 */
package com.telvitor.utils;

import android.util.SparseIntArray;

/**
 * A SparseIntArray guarded by its own lock, for maps shared between worker threads.
 */
public class SynchronizedSparseIntArray {
    private final SparseIntArray mArray = new SparseIntArray();

    public synchronized boolean hasKey(int key) {
        return mArray.indexOfKey(key) >= 0;
    }

    /**
     * 0 for a missing key.
     */
    public synchronized int get(int key) {
        // Use hasKey to tell a stored 0 from a missing key. The two calls take the lock
        // separately, so another thread can change the entry between them.
        return mArray.get(key);
    }

    public synchronized void put(int key, int value) {
        mArray.put(key, value);
    }

    /**
     * Maps every key to the same value.
     */
    public synchronized void put(int[] keys, int value) {
        for (int key : keys) {
            mArray.put(key, value);
        }
    }

    public synchronized SparseIntArray getClonedSparseIntArray() {
        // The copy is detached: later changes to either side do not affect the other.
        return mArray.clone();
    }

    /**
     * Replaces all mappings with those of array; null leaves it empty.
     */
    public synchronized void setAll(SparseIntArray array) {
        mArray.clear();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                mArray.put(array.keyAt(i), array.valueAt(i));
            }
        }
    }

    public synchronized void clear() {
        mArray.clear();
    }
}
