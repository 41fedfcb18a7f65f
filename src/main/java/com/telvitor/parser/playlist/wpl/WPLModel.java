/*
 * Collects the media entries read from a WPL playlist and converts them into the generic Playlist
 * model. Entries are appended in parse order through addMedia. toPlaylist turns each entry that
 * has a path into a generic Media item whose source is built from that path. It adds the items to
 * the root sequence in order and normalizes the result. Writing the format back out is not
 * supported: writeTo only logs an error.
 */
package com.telvitor.parser.playlist.wpl;

import android.util.Log;

import com.telvitor.parser.playlist.Playlist;
import com.telvitor.parser.playlist.SpecificPlaylist;
import com.telvitor.parser.playlist.SpecificPlaylistProvider;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class WPLModel implements SpecificPlaylist {

    /**
     * Keeps insertion order. getMedia hands out this live list, not a copy.
     */
    private final List<Media> entries = new ArrayList<>();

    public WPLModel() {
        super();
    }

    public void addMedia(Media aMedia) {
        entries.add(aMedia);
    }

    List<Media> getMedia() {
        return entries;
    }

    public void setProvider(SpecificPlaylistProvider provider) {

    }

    @Override
    public void writeTo(OutputStream os, String encoding) {
        Log.e("WPLModel", "writeTo not supported");
    }

    @Override
    public Playlist toPlaylist() {
        final com.telvitor.parser.playlist.Playlist result = new com.telvitor.parser.playlist.Playlist();

        for (final Media media : entries) {
            // Entries without a path are skipped, so they never reach the generic playlist.
            if (media.getPath() != null) {
                final com.telvitor.parser.playlist.Media item = new com.telvitor.parser.playlist.Media();
                item.setSource(new com.telvitor.parser.content.Content(media.getPath()));
                result.getRootSequence().addComponent(item);
            }
        }
        // Runs once, after every item has been added to the root sequence.
        result.normalize();
        return result;
    }
}
