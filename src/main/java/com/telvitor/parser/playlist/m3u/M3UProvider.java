/*
 * Registers M3U, the fallback format; its reader accepts almost any line-based text. Both reading
 * and converting produce an M3U model. Neither sets the extended flag, so a model from this
 * provider is written without the "#EXTM3U" header.
 */
package com.telvitor.parser.playlist.m3u;

import com.telvitor.parser.content.type.ContentType;
import com.telvitor.parser.lang.StringUtils;
import com.telvitor.parser.playlist.Playlist;
import com.telvitor.parser.playlist.SpecificPlaylist;
import com.telvitor.parser.playlist.SpecificPlaylistProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class M3UProvider implements SpecificPlaylistProvider {

    private static final ContentType[] CONTENT_TYPES = {
            new ContentType(new String[]{".m3u", ".m3u8"}, new String[]{"audio/x-mpegurl", "audio/mpegurl"})
    };

    @Override
    public String getId() {
        return "m3u";
    }

    @Override
    public ContentType[] getContentTypes() {
        return CONTENT_TYPES;
    }

    /**
     * Every trimmed line that is neither empty nor starts with '#' is an entry. Markup (a first
     * character '<', such as an ASX or HTML page) and text without entries give null.
     */
    @Override
    public SpecificPlaylist readFrom(InputStream in, String encoding) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding == null ? "UTF-8" : encoding));
        final M3U result = new M3U();
        boolean first = true;
        String line;
        while ((line = reader.readLine()) != null) {
            // Removes every Unicode byte order mark (U+FEFF), not only a leading one, and then
            // trims. Blank lines become null and are skipped, so they do not count as the first
            // line.
            line = StringUtils.normalize(line.replace("\uFEFF", ""));
            if (line == null) {
                continue;
            }
            // Only the first non-blank line is tested; markup such as "<asx>" there rejects the
            // whole input.
            if (first && line.startsWith("<")) {
                return null;
            }
            first = false;
            if (!line.startsWith("#")) {
                result.addEntry(line);
            }
        }
        // Null for text holding only comments or directives, so the factory goes on.
        return result.getEntries().isEmpty() ? null : result;
    }

    @Override
    public SpecificPlaylist toSpecificPlaylist(Playlist playlist) {
        final M3U result = new M3U();
        result.addEntries(playlist.getRootSequence());
        return result;
    }
}
