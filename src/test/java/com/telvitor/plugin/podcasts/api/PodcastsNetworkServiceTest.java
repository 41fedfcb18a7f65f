/*
 * Checks how the podcast network service turns the local directory server's answers into category
 * items, with no launcher or plugin start involved. Setup writes one feed, podcast 42 in genre
 * 1303, whose four items each probe one parsing rule, and points the "server_itunes" preference at
 * the server. The tests then call loadEpisodes, searchPodcasts and loadTopPodcasts directly and
 * compare titles, URLs, durations and dates.
 */
package com.telvitor.plugin.podcasts.api;

import android.preference.PreferenceManager;

import com.telvitor.dashlinq.App;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import server.PodcastsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** How the plugin reads the directory's answers and a podcast's feed. */
@RunWith(RobolectricTestRunner.class)
public class PodcastsNetworkServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PodcastsServer server;
    /**
     * Created with each test instance, after the preference points at the local server, so every
     * call goes to the server started in startServer.
     */
    private final PodcastsNetworkService service = new PodcastsNetworkService("us");

    @Before
    public void startServer() throws IOException {
        File data = tmp.newFolder();
        File comedy = new File(data, "1303");
        comedy.mkdirs();
        // Of the four items only "Dated" and "Undated" have both a title and an enclosure: "No
        // audio" has no enclosure and the third has an empty title.
        Files.write(new File(comedy, "42.xml").toPath(), ("<?xml version=\"1.0\"?>"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Odd Feed</title><itunes:author>Eve</itunes:author><itunes:image href=\"http://art/eve.png\"/>"
                + "<item><title>Dated</title><pubDate>Tue, 10 Mar 2020 08:30:00 +0000</pubDate>"
                + "<enclosure url=\"http://audio/a.mp3\" type=\"audio/mpeg\"/><enclosure url=\"http://audio/b.mp3\" type=\"audio/mpeg\"/>"
                + "<itunes:duration>1:02:03</itunes:duration></item>"
                + "<item><title>No audio</title><pubDate>Mon, 09 Mar 2020 08:30:00 +0000</pubDate></item>"
                + "<item><title></title><enclosure url=\"http://audio/untitled.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Undated</title><enclosure url=\"http://audio/c.wav\" type=\"audio/wav\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        server = new PodcastsServer(data);
        server.start(0);
        // commit() stores the address before any service call reads it.
        PreferenceManager.getDefaultSharedPreferences(App.get()).edit().putString("server_itunes", server.address()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void episodesComeFromTheFeedItemsThatHaveATitleAndAudio() throws IOException {
        // Episodes are looked up by the podcast id, which is the feed's file name without .xml.
        List<TrackCategoryItem> episodes = service.loadEpisodes("42");
        // The two items without a title or without audio are dropped, and the rest keep their feed
        // order.
        assertEquals(2, episodes.size());
        TrackCategoryItem dated = episodes.get(0);
        assertEquals("Dated", dated.getTitle());
        // With two enclosures, the first one is used.
        assertEquals("http://audio/a.mp3", dated.getURL());
        // The audio/mpeg type becomes the MP3 stream type.
        assertEquals(IMediaStream.StreamMimeType.STREAM_MIME_MP3, dated.getMimeType());
        // "1:02:03" is read as hours, minutes and seconds: 3600 + 120 + 3 = 3723 s, returned as
        // 3723000 ms.
        assertEquals(3723000, dated.getDuration());
        assertEquals(1583829000000L, dated.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE));
        TrackCategoryItem undated = episodes.get(1);
        // Without an itunes:duration the duration is 0 and, without a pubDate, the creation date
        // is -1.
        assertEquals(0, undated.getDuration());
        assertEquals(-1, undated.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE));
    }

    @Test
    public void anUnknownPodcastHasNoEpisodes() {
        try {
            // The server has no feed for id 7, so the call must throw instead of returning an
            // empty list.
            service.loadEpisodes("7");
            fail();
        } catch (IOException e) {
            assertEquals("Podcast not found", e.getMessage());
        }
    }

    @Test
    public void searchAndChartGiveThePodcastWithItsNewestEpisodeDate() throws IOException {
        // Search and chart are read for the same podcast; the loop below holds both to the same
        // fields.
        List<CategoryItem> found = service.searchPodcasts("eve");
        List<CategoryItem> top = service.loadTopPodcasts(1303);
        for (CategoryItem podcast : new CategoryItem[]{found.get(0), top.get(0)}) {
            assertEquals("Odd Feed", podcast.getTitle());
            // The alternative id is the feed id, the same id loadEpisodes takes.
            assertEquals("42", podcast.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID));
            assertEquals("Eve", podcast.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST));
            assertEquals("http://art/eve.png", podcast.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_URL));
            // The podcast's creation date is the pubDate of its newest item, "Dated"; the undated
            // item does not change it.
            assertEquals(1583829000000L, podcast.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE));
        }
        assertTrue(service.searchPodcasts("nothing like it").isEmpty());
        // Genre 1301 has no folder on the server, so its chart is an empty list, not an error.
        assertTrue(service.loadTopPodcasts(1301).isEmpty());
    }
}
