/*
 * Buffers audio bytes in a fixed-size ring buffer, where a producer calls write and a consumer
 * calls read. The track also holds format parameters and a playback position. Data moves only
 * while the track is connected and the sample rate is positive; otherwise read and write return 0.
 * connect, disconnect, flush, seek, stop and release all empty the buffer. stop and invalidate
 * also set the sample rate to -1, which halts I/O until setParameters supplies a new rate. pause
 * and play do nothing.
 */
package com.telvitor.media;

import com.telvitor.utils.Logger;

public final class HardwareTrack {

    public static final String TAG = "HardwareTrack";
    /*
     * Minimum data size reported by getMinDataSize().
     */
    private static final int MIN_BUFFER_SIZE = 81920;
    /**
     * The capacity is fixed at 1203200 bytes. A write larger than the free space is refused, never
     * split.
     */
    private final CircularBuffer mBuffer = new CircularBuffer(1203200);
    private IMediaStream.StreamMimeType mMimeType;
    private boolean mConnected;
    private int mTrackPositionMS;
    private int mBitRate;
    /**
     * Volatile so that threads calling read and write see rates set by setParameters without
     * taking its lock.
     */
    private volatile int mSampleRate;
    private volatile int mBitsPerSample;
    private volatile int mChannels;

    HardwareTrack(IMediaStream.StreamMimeType type) {
        mMimeType = type;
        mConnected = false;
        mBitsPerSample = 16;
        mChannels = 2;
        // Defaults to 44100 Hz, 16-bit stereo until setParameters is called.
        mSampleRate = 44100;
    }

    public void connect() {
        mConnected = true;
        flush();
    }

    public void disconnect() {
        mConnected = false;
        mTrackPositionMS = 0;
        flush();
    }

    public void flush() {
        mBuffer.reset();
    }

    public int getBitRate() {
        return mBitRate;
    }

    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    public int getChannels() {
        return mChannels;
    }

    /**
     * Amount of buffered data in bytes
     *
     * @return buffered data size in bytes
     */
    public int getDataSize() {
        return mBuffer.getDataSize();
    }

    public IMediaStream.StreamMimeType getMimeType() {
        return mMimeType;
    }

    public int getPositionMS() {
        return mTrackPositionMS;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public void invalidate() {
        flush();
        mTrackPositionMS = 0;
        // A rate of -1 makes read and write return 0 through their sampleRate <= 0 check, until
        // setParameters sets a positive rate.
        mSampleRate = -1;
    }

    public void pause() {

    }

    public void play() {

    }

    public int read(byte[] data, int offset, int size, boolean block) {
        // Returns 0 at once, without blocking, while disconnected or while no valid rate is set.
        return !mConnected || mSampleRate <= 0 ? 0 : mBuffer.read(data, offset, size, block);
    }

    // stop track,
    // flush circular buffer
    // and reset current track position
    public void release() {
        try {
            // stop() already flushes the buffer, clears the position and invalidates the rate.
            stop();
        } catch (IllegalStateException e) {

        }
        mBuffer.reset();
    }

    public void seek(int ms) {
        mTrackPositionMS = ms;
        // Only records the new position and drops the buffered bytes; no audio is refilled here.
        mBuffer.reset();
    }

    public void setBitRate(int mBitRate) {
        this.mBitRate = mBitRate;
    }

    void setMimeType(IMediaStream.StreamMimeType mimeType) {
        mMimeType = mimeType;
    }

    public synchronized void setParameters(int sampleRate, int channels, int bitsPerSample) {
        mSampleRate = sampleRate;
        mChannels = channels;
        mBitsPerSample = bitsPerSample;
        Logger.d(TAG, "HWTrack parameters are set SR " + sampleRate + " channels " + channels);
    }

    public void setPosition(int positionMS) {
        Logger.d(TAG, "setPosition(): " + positionMS);
        mTrackPositionMS = positionMS;
    }

    public void stop() {
        invalidate();

        Logger.d(TAG, "HW Track stopped");
    }

    public int write(byte[] data, int offset, int size) {
        // Can return -1 when the ring buffer still lacks room after its short wait.
        return !mConnected || mSampleRate <= 0 ? 0 : mBuffer.write(data, offset, size);
    }

    public static int getMinDataSize() {
        return MIN_BUFFER_SIZE;
    }

    /**
     * mCurrentPosition is the read index and mDataLength counts the unread bytes, so the write
     * index is (mCurrentPosition + mDataLength) % mSize. mDataLength stays between 0 and mSize.
     */
    private final static class CircularBuffer {
        private final int mSize;
        private final byte[] mData;
        private volatile int mCurrentPosition;
        private volatile int mDataLength;

        private CircularBuffer(int size) {
            mSize = size;
            mData = new byte[mSize];
            reset();
        }

        private synchronized int getDataSize() {
            return mDataLength;
        }

        public synchronized int read(byte[] data, int offset, int size, boolean block) {
            int retry = 10;
            // When blocking, waits at most 10 times for 10 ms each, about 100 ms in total, for the
            // full request. wait releases the lock so that a writer can add data.
            while (mDataLength < size && retry > 0 && block) {
                try {
                    synchronized (this) {
                        Logger.d(TAG, "Waiting for more data " + size + " bytes out of " + mDataLength);
                        wait(10);
                    }
                } catch (InterruptedException ignored) {
                }
                --retry;
            }
            // After waiting it reads whatever is available up to size, so the count returned may
            // be smaller than requested, or 0.
            int dataToRead = size;
            int available = mDataLength;
            if (available < size) {
                Logger.d(TAG, "Cannot read " + size + " bytes out of " + available);
                dataToRead = available;
            }
            int bytesRead = dataToRead;
            if (bytesRead <= 0)
                return bytesRead;
            int spaceToEnd = mSize - mCurrentPosition;
            int readedPos = mCurrentPosition + dataToRead;
            // Example with size 1203200: if the position is 1203000 and 500 bytes are read, 200
            // bytes come from the end, 300 come from the start, and the new position is 300.
            if (spaceToEnd < dataToRead) {
                System.arraycopy(mData, mCurrentPosition, data, offset, spaceToEnd);
                System.arraycopy(mData, 0, data, offset + spaceToEnd, dataToRead - spaceToEnd);
                readedPos = dataToRead - spaceToEnd;
            } else
                System.arraycopy(mData, mCurrentPosition, data, offset, dataToRead);
            synchronized (this) {
                mCurrentPosition = readedPos;
                // The modulo sets the position to 0 when a read ends exactly at the array end.
                mCurrentPosition = mCurrentPosition % mSize;
                mDataLength -= bytesRead;
                notify();
            }
            return bytesRead;
        }

        public synchronized void reset() {
            mDataLength = 0;
            mCurrentPosition = 0;
        }

        /**
         * Unlike read, this method is not synchronized. If space is short it waits once, for up to
         * 100 ms, for a reader's notify, then rechecks and gives up with -1.
         */
        public int write(byte[] data, int offset, int size) {
            int freeSpace = mSize - mDataLength;
            if (size > freeSpace) {
                try {
                    synchronized (this) {
                        wait(100);
                    }
                } catch (InterruptedException ignored) {
                }
                freeSpace = mSize - mDataLength;
                if (size > freeSpace) {
                    Logger.e(TAG + ":Buffer", "lack of space (-1)!");
                    return -1;
                }
            }
            // Example: position 1203000 with 100 bytes unread gives write position 1203100. A
            // 300-byte write then puts 100 bytes at the end and 200 at the start.
            int writePos = (mCurrentPosition + mDataLength) % mSize;
            freeSpace = mSize - writePos;

            if (size > freeSpace) {
                System.arraycopy(data, offset, mData, writePos, freeSpace);
                System.arraycopy(data, offset + freeSpace, mData, 0, size - freeSpace);
            } else
                System.arraycopy(data, offset, mData, writePos, size);

            synchronized (this) {
                mDataLength += size;
                // Wakes a reader that may be waiting in read() for more data.
                notify();
            }
            return size;
        }
    }
}
