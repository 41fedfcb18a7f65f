/*
 * Registers the ASX format with the factory. It reads the whole stream into memory, hands the
 * bytes to XMLParserASX, and accepts the result only when the parser produced a model with at
 * least one ref. toSpecificPlaylist always throws, so this format can be read but not produced.
 */
package com.telvitor.parser.playlist.asx;

import com.telvitor.parser.content.type.ContentType;
import com.telvitor.parser.playlist.Playlist;
import com.telvitor.parser.playlist.SpecificPlaylist;
import com.telvitor.parser.playlist.SpecificPlaylistFactory;
import com.telvitor.parser.playlist.SpecificPlaylistProvider;
import com.telvitor.parser.xml.XMLParserASX;

import java.io.IOException;
import java.io.InputStream;

public final class ASXProvider implements SpecificPlaylistProvider {

    // "video/x-ms-asf" is left out: live ASF streams send it too, and callers read the whole body
    // of a supported type.
    private static final ContentType[] CONTENT_TYPES = {
            new ContentType(new String[]{".asx", ".wax", ".wvx"},
                    new String[]{"video/x-ms-asx", "audio/x-ms-wax", "video/x-ms-wvx"})
    };

    @Override
    public String getId() {
        return "asx";
    }

    @Override
    public ContentType[] getContentTypes() {
        return CONTENT_TYPES;
    }

    /**
     * The encoding is not used: the parser decodes with the platform default. Null when no ref
     * with an href was found.
     */
    @Override
    public SpecificPlaylist readFrom(InputStream in, String encoding) throws IOException {
        final XMLParserASX parser = new XMLParserASX();
        // The stream is drained fully before parsing and is not closed here; closing it is left to
        // the caller.
        parser.parse(SpecificPlaylistFactory.readBytes(in));
        final ASXModel model = parser.getModel();
        // Returning null rather than an empty model lets the factory move on to the next provider.
        return model == null || model.getEntryrefs().isEmpty() ? null : model;
    }

    @Override
    public SpecificPlaylist toSpecificPlaylist(Playlist playlist) {
        throw new UnsupportedOperationException("ASX is only read");
    }
}
