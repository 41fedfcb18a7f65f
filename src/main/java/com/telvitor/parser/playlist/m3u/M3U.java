/*
 * Model of an M3U playlist as a flat list of location strings. M3UProvider.readFrom fills it
 * through addEntry. toSpecificPlaylist fills it from a Playlist tree through addEntries, which
 * flattens nested sequences. toPlaylist and writeTo then read the list in that same order, and the
 * extended flag affects only writing.
 */
package com.telvitor.parser.playlist.m3u;

import com.telvitor.parser.content.Content;
import com.telvitor.parser.playlist.AbstractPlaylistComponent;
import com.telvitor.parser.playlist.Media;
import com.telvitor.parser.playlist.Playlist;
import com.telvitor.parser.playlist.Sequence;
import com.telvitor.parser.playlist.SpecificPlaylist;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * An M3U playlist: one location a line. Lines starting with '#' are comments or, in the extended
 * form, directives such as the "#EXTM3U" header.
 */
public final class M3U implements SpecificPlaylist {

    /**
     * Locations are kept exactly as read, or as Content.toString gives them; they are never turned
     * into URLs here.
     */
    private final List<String> entries = new ArrayList<>();
    private boolean extended = false;

    public M3U() {
        super();
    }

    /**
     * An extended playlist is written with the "#EXTM3U" header.
     */
    public void setExtended(boolean aExtended) {
        extended = aExtended;
    }

    void addEntry(String aLocation) {
        entries.add(aLocation);
    }

    List<String> getEntries() {
        return entries;
    }

    /**
     * Adds the sources of the sequence's media, nested sequences included, in order.
     */
    void addEntries(Sequence aSequence) {
        for (final AbstractPlaylistComponent component : aSequence.getComponents()) {
            // Media without a source are skipped, so no empty line is written for them. A nested
            // sequence's entries take its place in the flat order.
            if (component instanceof Media && ((Media) component).getSource() != null) {
                entries.add(((Media) component).getSource().toString());
            } else if (component instanceof Sequence) {
                addEntries((Sequence) component);
            }
        }
    }

    @Override
    public Playlist toPlaylist() {
        final Playlist result = new Playlist();
        for (final String entry : entries) {
            final Media media = new Media();
            media.setSource(new Content(entry));
            result.getRootSequence().addComponent(media);
        }
        return result;
    }

    /**
     * The writer is flushed, the stream is left open.
     */
    @Override
    public void writeTo(OutputStream os, String encoding) throws IOException {
        // Each line ends with a bare '\n' on every platform. An unknown encoding name makes the
        // OutputStreamWriter constructor throw UnsupportedEncodingException before anything is
        // written.
        final Writer writer = new OutputStreamWriter(os, encoding == null ? "UTF-8" : encoding);
        if (extended) {
            writer.write("#EXTM3U\n");
        }
        for (final String entry : entries) {
            writer.write(entry);
            writer.write('\n');
        }
        writer.flush();
    }
}
