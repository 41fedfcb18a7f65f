/*
 * Contract each format implements so that SpecificPlaylistFactory can try the formats in turn.
 * Each supplies content types for extension matching, a reader that returns null for foreign data,
 * and a conversion from the neutral Playlist.
 */
package com.telvitor.parser.playlist;

import com.telvitor.parser.content.type.ContentType;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and makes the playlists of one format.
 */
public interface SpecificPlaylistProvider {

    /**
     * The format's id, e.g. "m3u".
     */
    String getId();

    ContentType[] getContentTypes();

    /**
     * Returns null when the stream does not hold a playlist of this format. A null encoding means
     * UTF-8 (the XML formats use the platform default).
     */
    SpecificPlaylist readFrom(InputStream in, String encoding) throws IOException;

    /**
     * Throws UnsupportedOperationException for the formats that are only read.
     */
    SpecificPlaylist toSpecificPlaylist(Playlist playlist);
}
