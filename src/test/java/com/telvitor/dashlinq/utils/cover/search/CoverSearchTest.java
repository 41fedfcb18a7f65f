/*
 * Runs the Last.fm and MusicBrainz cover searches against local servers and compares the URLs they
 * return. The first test serves a small tab-separated catalogue through CoverSearchServer. The
 * second swaps in a server that replays recorded service answers from resources, so parsing of the
 * real answer formats is checked too. In both tests, the three preference keys point every service
 * at the local server before any search runs.
 */
package com.telvitor.dashlinq.utils.cover.search;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.telvitor.dashlinq.utils.cover.CoverData;
import com.telvitor.dashlinq.utils.cover.search.lastfm.LastFmSearch;
import com.telvitor.dashlinq.utils.cover.search.musicbrainz.MusicBrainzSearch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.CoverSearchServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoverSearchTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CoverSearchServer mServer;

    @Before
    public void startServer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        File data = mFolder.getRoot();
        // The first line, starting with #, names the columns. The album appears twice: a 2004
        // release with a cover and two tracks, and a 1999 release with no cover. A second album
        // has no cover at all.
        Files.write(new File(data, "albums.tsv").toPath(), ("# artist\talbum\tyear\tcover\ttracks\n"
                + "The Lanterns\tNight Drive\t2004\tnight.png\tHeadlights\tExit 12\n"
                + "The Lanterns\tNight Drive\t1999\t\tHeadlights\n"
                + "Mara Solis\tPaper Boats\t2011\t\tHarbour\n").getBytes(StandardCharsets.UTF_8));
        // The cover file only needs to exist: the tests compare URLs, not image content.
        Files.write(new File(data, "night.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        mServer = new CoverSearchServer(data);
        mServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_lastfm", mServer.address())
                .putString("server_musicbrainz", mServer.address())
                .putString("server_coverartarchive", mServer.address()).commit();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void bothSearchesFindTheAlbumCover() throws Exception {
        // Last.fm's result is this URL with "?size=mega" appended, while MusicBrainz's is the bare
        // URL.
        String cover = mServer.address() + "/covers/night.png";
        assertEquals("[" + cover + "?size=mega]", urls(new LastFmSearch().search("Exit 12", "The Lanterns", "Night Drive", 0)));
        // the album isn't known under the track's tag: Last.fm's track info names it
        assertEquals("[" + cover + "?size=mega]", urls(new LastFmSearch().search("Exit 12", "The Lanterns", "Night Driv", 0)));
        // MusicBrainz: only the 2004 release of the album has a cover
        assertEquals("[" + cover + "]", urls(new MusicBrainzSearch().search("Exit 12", "The Lanterns", "Night Drive", 2004)));
        // An album the catalogue knows but with no cover gives an empty list, printed as "[]".
        assertEquals("[]", urls(new MusicBrainzSearch().search("Harbour", "Mara Solis", "Paper Boats", 0)));
    }

    @Test
    public void resultsAreReadFromTheServicesAnswers() throws Exception {
        // The catalogue server is stopped first and the preferences below are repointed, so no
        // search can reach it.
        mServer.stop();
        // Read into strings once, before the server starts, so every request is answered from
        // memory.
        final String lastFm = resource("lastfm_album_getinfo.json");
        final String releases = resource("musicbrainz_release_search.xml");
        final String coverArt = resource("coverartarchive_release.json");
        // Answers by path: /2.0 gets the Last.fm JSON, /ws/2/release the MusicBrainz search XML,
        // and one exact release id the Cover Art Archive JSON. Any other path goes to notFound, so
        // a request for any other release finds nothing.
        server.LocalServer answers = new server.LocalServer(mFolder.getRoot()) {
            @Override
            protected void serve(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/2.0")) {
                    send(exchange, "application/json", lastFm);
                } else if (path.startsWith("/ws/2/release")) {
                    send(exchange, "application/xml", releases);
                } else if (path.equals("/release/0c9a1b8e-6c3d-4f5e-9a1b-2c3d4e5f6a7b")) {
                    send(exchange, "application/json", coverArt);
                } else {
                    notFound(exchange);
                }
            }
        };
        answers.start(0);
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("server_lastfm", answers.address())
                    .putString("server_musicbrainz", answers.address())
                    .putString("server_coverartarchive", answers.address()).commit();
            // the "mega" image is empty: the extra large one is taken
            assertEquals("[https://lastfm.example/i/u/300x300/5b1c2d3e4f.png]",
                    urls(new LastFmSearch().search("Headlights", "The Lanterns", "Night Drive", 0)));
            // of the three releases only one has the album's title and year; its large thumbnail is taken
            assertEquals("[https://coverart.example/release/0c9a1b8e-6c3d-4f5e-9a1b-2c3d4e5f6a7b/101-500.jpg]",
                    urls(new MusicBrainzSearch().search("", "The Lanterns", "Night Drive", 2004)));
        } finally {
            // In finally, so a failed assertion still stops the replay server.
            answers.stop();
        }
    }

    /**
     * Maps each result to its URL, keeping the order the search returned them in.
     */
    private static List<String> urlList(List<CoverData> covers) {
        List<String> urls = new ArrayList<>();
        for (CoverData cover : covers) {
            urls.add(cover.getUrl());
        }
        return urls;
    }

    /**
     * List.toString gives "[a, b]", so an empty result is "[]" and a single result is "[url]",
     * which are the strings the assertions compare against.
     */
    private static String urls(List<CoverData> covers) {
        return urlList(covers).toString();
    }

    /**
     * Reads a resource stored beside this class in its package as UTF-8 text; the buffer is sized
     * by available() and the loop reads until the buffer is full.
     */
    private String resource(String name) throws Exception {
        try (InputStream in = getClass().getResourceAsStream(name)) {
            byte[] buffer = new byte[in.available()];
            int n = 0;
            while (n < buffer.length) {
                n += in.read(buffer, n, buffer.length - n);
            }
            return new String(buffer, StandardCharsets.UTF_8);
        }
    }
}
