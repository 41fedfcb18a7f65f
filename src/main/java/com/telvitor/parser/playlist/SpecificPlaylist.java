/*
 * Contract for a format-specific playlist. Each model converts itself to the neutral Playlist and
 * writes itself to a stream.
 */
package com.telvitor.parser.playlist;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A playlist in one format (M3U, PLS, ASX, WPL), as read by or made by its provider.
 */
public interface SpecificPlaylist {

    Playlist toPlaylist();

    /**
     * Writes the playlist in its format. A null encoding means UTF-8.
     */
    void writeTo(OutputStream os, String encoding) throws IOException;
}
