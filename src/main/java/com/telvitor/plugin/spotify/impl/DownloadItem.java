/*
 * Holds one queued download: a track id, a target directory, and flags for playing and copying.
 * Equality and hashing use only the track id, so items for the same track with different
 * directories or flags count as equal, and a set keeps only the first.
 */
package com.telvitor.plugin.spotify.impl;

import java.io.File;

class DownloadItem {

    private String mTrackId;
    private File mDirectory;
    private boolean mPlay;
    private boolean mCopy;

    /**
     * The uri argument is stored as the track id, which must be non-null because equals and
     * hashCode call methods on it.
     */
    DownloadItem(String uri, File directory, boolean play, boolean copy) {
        mTrackId = uri;
        mDirectory = directory;
        mPlay = play;
        mCopy = copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DownloadItem)) return false;

        DownloadItem that = (DownloadItem) o;

        return getTrackId().equals(that.getTrackId());

    }

    public File getDirectory() {
        return mDirectory;
    }

    public String getTrackId() {
        return mTrackId;
    }

    @Override
    public int hashCode() {
        return getTrackId().hashCode();
    }

    public boolean isPlay() {
        return mPlay;
    }

    public boolean needToCopy() {
        return mCopy;
    }

    @Override
    public String toString() {
        return "DownloadItem{" +
                "mTrackId='" + mTrackId + '\'' +
                ", mPlay=" + mPlay +
                ", mCopy=" + mCopy +
                '}';
    }
}
