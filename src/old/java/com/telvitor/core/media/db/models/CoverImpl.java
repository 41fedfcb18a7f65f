/*
 * Cover image whose bytes come from one of two sources. If the title is empty, the art embedded in
 * the track with the same id is fetched from MediaDB. Otherwise the file named by getFullName is
 * read. The file size is cached in mSize, where 0 means not yet known.
 */
package com.telvitor.core.media.db.models;

import android.text.TextUtils;

import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class CoverImpl extends Cover {


    public CoverImpl(int id) {
        super(id);
    }


    /**
     * Shares the track's id and takes its cover size, so mSize is already set and getData does not
     * need to check the file length.
     */
    public CoverImpl(Track track) {
        super(track.getID());
        mSize = track.getCoverSize();
    }

    @Override
    public byte[] getData() throws MediaDBException {
        // An empty title marks embedded art, which is looked up by this cover's id rather than
        // read from a file.
        if (TextUtils.isEmpty(title)) {
            return MediaDB.getInstance().getCoverFromTrack(mID);
        }

        byte[] data = new byte[0];
        if (mSize == 0) {
            mSize = getSize();
        }

        // Only files from 1 to 3,999,999 bytes are read; for example a size of 5,000,000 returns
        // the empty array. An IOException also returns an empty array.
        if (mSize > 0 && mSize < 4000000 && getFullName() != null) {
            data = new byte[mSize];
            try (FileInputStream in = new FileInputStream(new File(getFullName()))) {
                in.read(data);
            } catch (IOException ignore) {
                data = new byte[0];
            }
        }
        return data;
    }

    @Override
    public int getSize() {
        if (mSize == 0 && !TextUtils.isEmpty(getFullName())) {
            // For a missing file File.length gives 0, so mSize stays 0 and the length is checked
            // again on the next call.
            mSize = (int) new File(getFullName()).length();
        }
        return mSize;
    }
}
