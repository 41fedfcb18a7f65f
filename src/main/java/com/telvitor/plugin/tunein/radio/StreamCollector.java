/*
 * Resolves a station's URL into playable streams on a background thread. run parses the track URL
 * and calls collect, which asks each radio client to identify the URL as a direct stream; if none
 * does, it downloads the URL as a playlist, parses its entries and recurses into each one,
 * skipping URLs already visited. Found streams pile up in a shared list. They are reported one by
 * one and then all together to the listener, and then replace the station's stored streams in the
 * media database. Static helpers read the stored streams, or start a collection only when none are
 * stored.
 */
package com.telvitor.plugin.tunein.radio;

import com.telvitor.core.player.App;
import com.telvitor.parser.playlist.SpecificPlaylist;
import com.telvitor.parser.playlist.SpecificPlaylistFactory;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.TuneinMediaDB;
import com.telvitor.plugin.tunein.api.TuneinAPI;
import com.telvitor.plugin.tunein.impl.StationTrack;
import com.telvitor.plugin.tunein.radio.clients.IRadioClient;
import com.telvitor.plugin.tunein.radio.clients.mms.MMSClient;
import com.telvitor.plugin.tunein.radio.clients.shoutcast.ShoutcastClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamCollector extends Thread {

    /**
     * Callbacks arrive on the collector thread: onStream for each stream as it is found, onStreams
     * once with the full list after a run that did not fail, and onError when the station URL
     * cannot be parsed or collection throws.
     */
    public static interface IStreamCollectorListener {

        public void onStream(Stream inStream);

        public void onError(String inMessage);

        public void onStreams(List<Stream> inStreams);

    }

    private static final String TAG = StreamCollector.class.getSimpleName();

    private IStreamCollectorListener mListener;

    private List<Stream> mStreams = new ArrayList<Stream>(0);

    private TuneinAPI mTuneinAPI;

    /**
     * Probed in insertion order, and the first client whose identify returns non-null wins, so
     * Shoutcast is tried before MMS.
     */
    private List<IRadioClient> mRadioClients = new ArrayList<IRadioClient>(0);

    /**
     * Stops playlist cycles: collect returns early for any URL already in this list, so a playlist
     * that lists itself is read only once.
     */
    private List<URL> mVisitedUrls = new ArrayList<URL>(0);

    private StationTrack mTrack;

    public StreamCollector(StationTrack inTrack) {
        super();

        mTrack = inTrack;

        mRadioClients.add(new ShoutcastClient());
        mRadioClients.add(new MMSClient());
    }

    /**
     * Writes the text to a temp file in the app cache dir, using the platform default charset,
     * because the playlist factory reads from a File; the caller must delete it. If the write
     * fails, the file is deleted but its File object is still returned.
     */
    private File cachePlaylist(String inContent) throws IOException {
        File file = File.createTempFile("playlist", "temp", App.get().getCacheDir());
        FileOutputStream outputStream = new FileOutputStream(file);
        OutputStreamWriter writer = new OutputStreamWriter(outputStream);

        try {
            writer.write(inContent);
        } catch (IOException exc) {
            file.delete();
            exc.printStackTrace();
        } finally {
            try {
                writer.close();
                outputStream.close();
            } catch (IOException ignore) {
            }
        }

        return file;
    }

    /**
     * Attaches the listener before start so no callback can be missed, then returns the already
     * running thread.
     */
    public static StreamCollector collectStreams(StationTrack inTrack, IStreamCollectorListener inListener) {
        StreamCollector collector = new StreamCollector(inTrack);
        collector.setListener(inListener);
        collector.start();
        return collector;
    }

    /**
     * Opens with 5 s connect and read timeouts and follows one 301/302 redirect by hand; if the
     * second response is another redirect, it fails the 200 check below. A missing Location header
     * makes the URL constructor fail, which is rethrown as IOException. Callers therefore only
     * ever receive a connected response with status 200.
     */
    private HttpURLConnection connectURL(URL inURL) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) inURL.openConnection();
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(5000);
        urlConnection.connect();

        if (urlConnection.getResponseCode() == 301 || urlConnection.getResponseCode() == 302) {
            String redirectedURL = urlConnection.getHeaderField("Location");
            urlConnection.disconnect();

            URL url = null;
            try {
                url = new URL(redirectedURL);
            } catch (MalformedURLException exc) {
                throw new IOException("Unable to follow redirected URL: " + redirectedURL);
            }

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.connect();
        }

        if (urlConnection.getResponseCode() != 200) {
            int responseCode = urlConnection.getResponseCode();
            String responseMessage = urlConnection.getResponseMessage();
            urlConnection.disconnect();
            throw new IOException("Unable connect to the URL " + inURL + ": " + responseCode + " " + responseMessage);
        }
        return urlConnection;
    }

    /**
     * Reads only what the media database already holds for this station, with no network access.
     */
    public static List<Stream> getStreams(StationTrack inTrack) {
        List<Stream> streams = TuneinMediaDB.getInstance().getStreams(inTrack.getID(), true);
        TuneinLogger.d(TAG, "Getting cached streams for station: " + inTrack.getTitle() + " = " + streams.size());
        return streams;
    }

    private TuneinAPI getTuneinAPI() {
        if (mTuneinAPI == null) {
            mTuneinAPI = new TuneinAPI();
        }
        return mTuneinAPI;
    }

    /**
     * Reports the message and interrupts this thread; run returns right after each call, so
     * onStreams never follows an error.
     */
    private void onError(String message) {
        if (mListener != null) {
            mListener.onError(message);
        }
        interrupt();
    }

    private List<URL> parseASX(String inContent) {
        List<URL> entries = new ArrayList<URL>(0);

        Pattern pattern = Pattern.compile("href=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inContent);
        while (matcher.find()) {
            String entryURL = matcher.group(1);
            try {
                entries.add(new URL(entryURL));
            } catch (MalformedURLException exc) {
                exc.printStackTrace();
            }
        }

        return entries;
    }

    /**
     * Returns the media URLs of the playlist at this URL, or null when neither the playlist
     * factory nor the ASX fallback recognizes the content.
     */
    private List<URL> parsePlaylist(URL inURL) throws IOException {
        HttpURLConnection urlConnection = connectURL(inURL);

        String contentType = urlConnection.getHeaderField("Content-Type");
        // An XML response is handed to the TuneIn API to resolve its real target. If that gives a
        // valid URL, the connection is reopened on it; otherwise the original body is read as is.
        if (contentType != null && contentType.contains("text/xml")) {
            String redirectedURL = getTuneinAPI().resolveRedirect(inURL.toString());
            URL url = null;
            try {
                url = new URL(redirectedURL);
            } catch (MalformedURLException exc) {
            }

            if (url != null) {
                inURL = url;
                urlConnection.disconnect();
                urlConnection = connectURL(inURL);
            }
        }

        List<URL> entries = null;
        File file = null;
        String content = null;
        // The connection is released in finally even when reading or caching fails, and the
        // IOException still reaches the caller.
        try {
            content = readPlaylist(urlConnection.getInputStream());
            file = cachePlaylist(content);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        SpecificPlaylist playlist = null;
        try {
            playlist = SpecificPlaylistFactory.getInstance().readFrom(file);
        } finally {
            // The temp file is removed whether or not parsing throws.
            file.delete();
        }

        if (playlist != null) {
            entries = com.telvitor.parser.utils.Utils.getPlaylistMediaItems(playlist.toPlaylist().getRootSequence());
        } else if (contentType != null && contentType.equals("video/x-ms-asf")) {
            entries = parseASX(content);
        }

        if (entries == null) {
            TuneinLogger.e(TAG, "Unable to parse playlist URL: " + inURL.toString());
        }

        return entries;
    }

    /**
     * Reads 1 KB chunks until end of stream or until 1 MB is buffered. The cap is checked before
     * each write, so the result can go past 1 MB by less than one chunk; e.g. after 1024 full
     * chunks (1,048,576 bytes) the next read ends the loop. Bytes are decoded with the platform
     * default charset.
     */
    private String readPlaylist(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024 * 1024);
        byte[] buffer = new byte[1024];
        int length = 0;
        int totalLength = 0;
        while ((length = inputStream.read(buffer)) > 0) {
            if (totalLength < 1024 * 1024) {
                byteArrayOutputStream.write(buffer, 0, length);
                totalLength += length;
            } else {
                break;
            }
        }

        String content = byteArrayOutputStream.toString();
        byteArrayOutputStream.close();
        return content;
    }

    /**
     * Starts a collection with no listener only when the database holds no current streams for the
     * station; otherwise it does nothing.
     */
    public static void updateStreams(StationTrack inTrack) {
        int streamsCount = TuneinMediaDB.getInstance().getActualStreamsCount(inTrack.getID());
        TuneinLogger.d(TAG, "Update streams for: " + inTrack.getTitle() + " = " + streamsCount);
        if (streamsCount == 0) {
            collectStreams(inTrack, null);
        }
    }

    /**
     * Depth-first resolution of one URL. The visited check comes first, so a URL listed in several
     * playlists is resolved only once per collector.
     */
    public void collect(URL inURL) throws IOException {
        if (mVisitedUrls.contains(inURL)) {
            return;
        }

        mVisitedUrls.add(inURL);

        Stream stream = null;

        // file URLs are logged and dropped: they yield no stream and no recursion.
        if (inURL.getProtocol().equals("file")) {
            TuneinLogger.w(TAG, "Skipping unsupported URL " + inURL + " for station " + mTrack);
        } else {
            String checkURL = inURL.toString();
            String path = inURL.getPath();
            // Playlist URLs are never probed as direct streams
            if (!checkURL.contains("opml.radiotime.com") && !path.endsWith(".asx") && !path.endsWith(".pls") && !path.endsWith(".m3u") && !path.endsWith(".m3u8") && !path.endsWith(".wmx")) {
                for (IRadioClient client : mRadioClients) {
                    stream = client.identify(inURL);
                    if (stream != null) {
                        break;
                    }
                }
            }

            // A found stream is recorded and reported at once; otherwise the URL is read as a
            // playlist.
            if (stream != null) {
                mStreams.add(stream);
                if (mListener != null) {
                    mListener.onStream(stream);
                }
            } else {
                List<URL> playlistEntries = null;
                // A failed download or parse is printed and treated like an empty playlist, so
                // collection of the sibling entries goes on.
                try {
                    playlistEntries = parsePlaylist(inURL);
                } catch (IOException exc) {
                    exc.printStackTrace();
                }

                if (playlistEntries == null || playlistEntries.size() == 0) {
                    TuneinLogger.e(TAG, "Unable to identify stream URL: " + inURL.toString());
                } else {
                    collect(playlistEntries);
                }
            }
        }
    }

    /**
     * Visits entries in order; mStreams and mVisitedUrls are shared across the whole recursion.
     */
    public void collect(List<URL> inList) throws IOException {
        for (URL url : inList) {
            collect(url);
        }
    }

    @Override
    public void run() {
        TuneinLogger.d(TAG, "Start collecting streams for station: " + mTrack.getTitle());

        URL url = null;
        try {
            // A bad station URL ends the run through onError before any network access.
            url = new URL(mTrack.getURL());
        } catch (MalformedURLException exc) {
            exc.printStackTrace();
            TuneinLogger.e(TAG, "Unable to parse station URL: " + mTrack.getURL() + ": " + exc.getMessage());
            onError("Unable to parse station URL");
            return;
        }

        try {
            collect(url);
        } catch (IOException exc) {
            exc.printStackTrace();
            TuneinLogger.e(TAG, "Error collecting streams for station URL: " + mTrack.getURL() + ": " + exc.getMessage());
            onError("Error collecting streams");
            return;
        }

        // The listener gets the full list before the database is touched.
        if (mListener != null) {
            mListener.onStreams(mStreams);
        }

        // Stored streams are deleted even when this run found none, so an empty result clears the
        // station's saved streams.
        int count = TuneinMediaDB.getInstance().deleteStreams(mTrack.getID());
        TuneinLogger.d(TAG, "Deleted stale streams for station: " + mTrack.getTitle() + " = " + count);
        if (mStreams.size() > 0) {
            for (Stream stream : mStreams) {
                TuneinMediaDB.getInstance().addStream(mTrack.getID(), stream);
            }
        }

        TuneinLogger.d(TAG, "Finished collecting streams for station: " + mTrack.getTitle() + " = " + mStreams.size());
    }

    /**
     * Must be called before start for callbacks to reach the listener from the first stream
     * onward.
     */
    public void setListener(IStreamCollectorListener inListener) {
        mListener = inListener;
    }
}
