/*
 * Fixed-capacity circular byte buffer. Writes are all-or-nothing, and reading is split into peek
 * and remove. mReadPosition and mWritePosition wrap modulo the capacity, and mSize tells full from
 * empty when the two are equal. Each method except write(byte[]), which delegates, is synchronized
 * on the instance.
 */
package com.telvitor.plugin.a2dpsink;

@SuppressWarnings("WeakerAccess")
class AudioRingBuffer {

    private final int mCapacity;
    private final byte[] mData;
    private int mReadPosition;
    private int mWritePosition;
    private int mSize;

    AudioRingBuffer(int capacity) {
        mCapacity = capacity;
        mData = new byte[mCapacity];
    }

    synchronized void clear() {
        mReadPosition = 0;
        mWritePosition = 0;
        mSize = 0;
    }

    int write(byte[] b) {
        return write(b, b.length);
    }

    synchronized int write(byte[] b, int cnt) {
        cnt = Math.min(cnt, b.length);

        // A write that does not fit entirely is dropped and returns 0; for example, capacity 10
        // holding 8 bytes rejects a 3-byte write.
        if (mSize + cnt > mCapacity) {
            return 0;
        }

        // Splits the copy at the end of the array: with capacity 10, position 8 and 5 bytes, 2 go
        // to 8–9 and 3 go to 0–2, and the position becomes (8+5)%10 = 3.
        if (mWritePosition + cnt > mCapacity) {
            int tailCnt = mCapacity - mWritePosition;
            System.arraycopy(b, 0, mData, mWritePosition, tailCnt);
            System.arraycopy(b, tailCnt, mData, 0, cnt - tailCnt);
        } else {
            System.arraycopy(b, 0, mData, mWritePosition, cnt);
        }

        mWritePosition = (mWritePosition + cnt) % mCapacity;
        mSize += cnt;
        return cnt;
    }

    /**
     * Copies up to b.length bytes without consuming them; passing the returned count to remove
     * then advances the read position.
     */
    synchronized int peek(byte[] b) {
        if (mSize == 0) {
            return 0;
        }

        int cnt = Math.min(mSize, b.length);

        if (mReadPosition + cnt > mCapacity) {
            int tailPartLen = mCapacity - mReadPosition;
            System.arraycopy(mData, mReadPosition, b, 0, tailPartLen);
            System.arraycopy(mData, 0, b, tailPartLen, cnt - tailPartLen);
        } else {
            System.arraycopy(mData, mReadPosition, b, 0, cnt);
        }

        return cnt;
    }

    synchronized void remove(int cnt) {
        if (cnt > 0) {
            cnt = Math.min(cnt, mSize);
            mReadPosition = (mReadPosition + cnt) % mCapacity;
            mSize -= cnt;
        }
    }

    synchronized int size() {
        return mSize;
    }
}
