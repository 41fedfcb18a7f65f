/*
 * Model of a parsed ASX document, filled through addEntryref. It is read by ASXProvider, which
 * rejects it when no ref was added, and by toPlaylist, which turns it into a flat Playlist.
 */
package com.telvitor.parser.playlist.asx;

import android.util.Log;

import com.telvitor.parser.content.Content;
import com.telvitor.parser.playlist.Media;
import com.telvitor.parser.playlist.Playlist;
import com.telvitor.parser.playlist.SpecificPlaylist;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class ASXModel implements SpecificPlaylist {

    private final List<Entryref> entryrefs = new ArrayList<>();

    public ASXModel() {
        super();
    }

    public void addEntryref(Entryref aEntryref) {
        entryrefs.add(aEntryref);
    }

    /**
     * Package-private so ASXProvider can check for an empty document without exposing the list to
     * other packages.
     */
    List<Entryref> getEntryrefs() {
        return entryrefs;
    }

    @Override
    public void writeTo(OutputStream os, String encoding) {
        Log.e("ASXModel", "writeTo not supported");
    }

    /**
     * One playlist item per ref, in document order.
     */
    @Override
    public Playlist toPlaylist() {
        final Playlist result = new Playlist();
        // Refs become Media in list order, all placed directly under the root sequence.
        for (final Entryref entryref : entryrefs) {
            final Media item = new Media();
            item.setSource(new Content(entryref.getHref()));
            result.getRootSequence().addComponent(item);
        }
        return result;
    }
}
