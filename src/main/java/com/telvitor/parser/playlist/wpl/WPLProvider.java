/*
 * Registers the WPL format the same way ASX is registered. The stream is drained into a byte
 * array, XMLParserWPL parses it, and a model with at least one media entry is returned. WPL can
 * only be read; toSpecificPlaylist always throws.
 */
package com.telvitor.parser.playlist.wpl;

import com.telvitor.parser.content.type.ContentType;
import com.telvitor.parser.playlist.Playlist;
import com.telvitor.parser.playlist.SpecificPlaylist;
import com.telvitor.parser.playlist.SpecificPlaylistFactory;
import com.telvitor.parser.playlist.SpecificPlaylistProvider;
import com.telvitor.parser.xml.XMLParserWPL;

import java.io.IOException;
import java.io.InputStream;

public final class WPLProvider implements SpecificPlaylistProvider {

    private static final ContentType[] CONTENT_TYPES = {
            new ContentType(new String[]{".wpl"}, new String[]{"application/vnd.ms-wpl"})
    };

    @Override
    public String getId() {
        return "wpl";
    }

    @Override
    public ContentType[] getContentTypes() {
        return CONTENT_TYPES;
    }

    /**
     * The encoding is not used: the parser decodes with the platform default. Null when no media
     * with a src was found.
     */
    @Override
    public SpecificPlaylist readFrom(InputStream in, String encoding) throws IOException {
        final XMLParserWPL parser = new XMLParserWPL();
        parser.parse(SpecificPlaylistFactory.readBytes(in));
        final WPLModel model = parser.getModel();
        // Returning null for a missing model or an empty media list lets the factory go on to the
        // PLS and M3U providers, which follow WPL in its list.
        return model == null || model.getMedia().isEmpty() ? null : model;
    }

    @Override
    public SpecificPlaylist toSpecificPlaylist(Playlist playlist) {
        throw new UnsupportedOperationException("WPL is only read");
    }
}
