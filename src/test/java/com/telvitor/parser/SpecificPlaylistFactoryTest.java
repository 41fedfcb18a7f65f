/*
 * Writes small playlists to temporary files, reads them back through SpecificPlaylistFactory and
 * compares the flattened list of entry URLs. The last test writes an extended M3U and reads it
 * back the same way. read() returns null when no format recognises a file, which is how rejected
 * input is asserted.
 */
package com.telvitor.parser;

import com.telvitor.parser.content.Content;
import com.telvitor.parser.playlist.Media;
import com.telvitor.parser.playlist.Playlist;
import com.telvitor.parser.playlist.SpecificPlaylist;
import com.telvitor.parser.playlist.SpecificPlaylistFactory;
import com.telvitor.parser.playlist.m3u.M3U;
import com.telvitor.parser.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SpecificPlaylistFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws IOException {
        File f = tmp.newFile(name);
        FileOutputStream os = new FileOutputStream(f);
        os.write(text.getBytes("UTF-8"));
        os.close();
        return f;
    }

    private List<String> read(File f) throws IOException {
        SpecificPlaylist playlist = SpecificPlaylistFactory.getInstance().readFrom(f);
        if (playlist == null) return null;
        List<String> out = new ArrayList<>();
        // Utils.getUrls flattens the root sequence into the entries' URLs in order; they are
        // turned into strings so a whole list can be compared as one string.
        for (URL url : Utils.getUrls(playlist.toPlaylist().getRootSequence())) out.add(url.toString());
        return out;
    }

    @Test
    public void readsEachFormatByExtensionOrContent() throws IOException {
        // The byte order mark and the #EXTINF line are passed over and the blank line is skipped;
        // the relative path becomes a file URL with its space encoded as %20.
        assertEquals("[file:/Rock/a%20b.mp3, http://radio.example/live]",
                read(write("x.m3u", "\uFEFF#EXTM3U\n#EXTINF:-1,A\nRock/a b.mp3\n\nhttp://radio.example/live\n")).toString());
        // File2 comes before file1 and the keys differ in case, yet the result is in number order,
        // so PLS entries are ordered by their number, not by line.
        assertEquals("[http://s/1, http://s/2]",
                read(write("x.pls", "[playlist]\nFile2=http://s/2\nfile1=http://s/1\nNumberOfEntries=2\n")).toString());
        assertEquals("[http://s/a.wma, http://s/b.wma]", read(write("x.asx",
                "<asx version=\"3.0\"><entry><ref href=\"http://s/a.wma\"/></entry><entry><ref href=\"http://s/b.wma\"/></entry></asx>")).toString());
        // Backslashes in the WPL source become slashes in the file URL.
        assertEquals("[file:/../Music/c.mp3]", read(write("x.wpl",
                "<?wpl version=\"1.0\"?><smil><body><seq><media src=\"..\\Music\\c.mp3\" tid=\"{1}\"/></seq></body></smil>")).toString());
        // downloaded playlists are cached without an extension
        assertEquals("[http://s/1]", read(write("cache1", "[playlist]\nFile1=http://s/1\n")).toString());
        assertEquals("[http://s/a.wma]", read(write("cache2", "<asx><entry><ref href=\"http://s/a.wma\"/></entry></asx>")).toString());
        // Sniffing the content does not take an HTML page for a playlist, and an M3U with no
        // entries also gives null.
        assertNull(read(write("cache3", "<html><body>Not found</body></html>")));
        assertNull(read(write("empty.m3u", "#EXTM3U\n")));
    }

    @Test
    public void readsAnAsxWrittenInCapitals() throws IOException {
        assertEquals("[http://s/a.wma]", read(write("x.asx",
                "<ASX VERSION=\"3.0\"><ENTRY><REF HREF=\"http://s/a.wma\"/></ENTRY></ASX>")).toString());
    }

    @Test
    public void writesExtendedM3U() throws IOException {
        Playlist playlist = new Playlist();
        for (String path : new String[]{"a/b c.mp3", null, "/sdcard/d.mp3"}) {
            Media entry = new Media();
            // The middle entry gets no source at all, to check that such an entry is left out of
            // the output.
            if (path != null) entry.setSource(new Content(path));
            playlist.getRootSequence().addComponent(entry);
        }
        playlist.normalize();
        SpecificPlaylist m3u = SpecificPlaylistFactory.getInstance().getProvider("m3u").toSpecificPlaylist(playlist);
        ((M3U) m3u).setExtended(true);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        m3u.writeTo(os, null);
        // Even in extended form the output holds only the header and the two paths, with the
        // sourceless entry dropped; reading it back gives the same file URLs as in the first test.
        assertEquals("#EXTM3U\na/b c.mp3\n/sdcard/d.mp3\n", os.toString("UTF-8"));
        assertEquals("[file:/a/b%20c.mp3, file:/sdcard/d.mp3]", read(write("w.m3u", os.toString("UTF-8"))).toString());
    }
}
