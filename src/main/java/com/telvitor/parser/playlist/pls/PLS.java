/*
 * Model of a PLS playlist keyed by entry number. PLSProvider fills it, and toPlaylist flattens it
 * into one Media per entry.
 */
package com.telvitor.parser.playlist.pls;

import android.util.Log;

import com.telvitor.parser.content.Content;
import com.telvitor.parser.playlist.Media;
import com.telvitor.parser.playlist.Playlist;
import com.telvitor.parser.playlist.SpecificPlaylist;

import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * A PLS playlist: the FileN entries of its [playlist] section, ordered by N.
 */
public final class PLS implements SpecificPlaylist {

    /**
     * A TreeMap keeps the numbers ascending, so File3, File1 and File2 come out as 1, 2, 3
     * whatever their order in the file.
     */
    private final Map<Integer, String> files = new TreeMap<>();

    PLS() {
        super();
    }

    void putFile(int aNumber, String aLocation) {
        // A number seen twice keeps the later location: File1=a followed by File1=b leaves b.
        files.put(aNumber, aLocation);
    }

    boolean isEmpty() {
        return files.isEmpty();
    }

    @Override
    public void writeTo(OutputStream os, String encoding) {
        Log.e("PLS", "writeTo not supported");
    }

    @Override
    public Playlist toPlaylist() {
        final Playlist result = new Playlist();
        for (final String location : files.values()) {
            final Media media = new Media();
            media.setSource(new Content(location));
            result.getRootSequence().addComponent(media);
        }
        return result;
    }
}
