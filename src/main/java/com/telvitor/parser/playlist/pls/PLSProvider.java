/*
 * Registers the PLS format. readFrom scans the text line by line, requires the "[playlist]" header
 * first, and collects FileN=location pairs into a PLS keyed by N. Any other text returns null so
 * the factory can try the next format. Converting a Playlist to PLS always throws.
 */
package com.telvitor.parser.playlist.pls;

import com.telvitor.parser.content.type.ContentType;
import com.telvitor.parser.lang.StringUtils;
import com.telvitor.parser.playlist.Playlist;
import com.telvitor.parser.playlist.SpecificPlaylist;
import com.telvitor.parser.playlist.SpecificPlaylistProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PLSProvider implements SpecificPlaylistProvider {

    private static final ContentType[] CONTENT_TYPES = {
            new ContentType(new String[]{".pls"}, new String[]{"audio/x-scpls"})
    };

    /**
     * Must match the whole trimmed line, in any case. "File12 = a.mp3" gives group 1 "12" and
     * group 2 " a.mp3", which is trimmed later.
     */
    private static final Pattern FILE_ENTRY = Pattern.compile("file(\\d+)\\s*=(.*)", Pattern.CASE_INSENSITIVE);

    @Override
    public String getId() {
        return "pls";
    }

    @Override
    public ContentType[] getContentTypes() {
        return CONTENT_TYPES;
    }

    /**
     * Null unless the first line that is not empty is "[playlist]" and at least one FileN entry
     * holds a location. Title, Length and the other keys are ignored.
     */
    @Override
    public SpecificPlaylist readFrom(InputStream in, String encoding) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding == null ? "UTF-8" : encoding));
        final PLS result = new PLS();
        boolean first = true;
        String line;
        while ((line = reader.readLine()) != null) {
            line = StringUtils.normalize(line.replace("\uFEFF", ""));
            if (line == null) {
                continue;
            }
            if (first && !line.equalsIgnoreCase("[playlist]")) {
                return null;
            }
            first = false;
            final Matcher matcher = FILE_ENTRY.matcher(line);
            if (matcher.matches()) {
                // An entry with nothing after '=' is skipped rather than stored as empty.
                final String location = StringUtils.normalize(matcher.group(2));
                if (location != null) {
                    // Group 1 holds only digits, so parseInt fails only when they exceed the int
                    // range; in that case NumberFormatException leaves readFrom.
                    result.putFile(Integer.parseInt(matcher.group(1)), location);
                }
            }
        }
        return result.isEmpty() ? null : result;
    }

    @Override
    public SpecificPlaylist toSpecificPlaylist(Playlist playlist) {
        throw new UnsupportedOperationException("PLS is only read");
    }
}
