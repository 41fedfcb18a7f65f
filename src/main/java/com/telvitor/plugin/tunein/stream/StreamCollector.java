/*
 * Runs on its own thread to turn one station URL into a list of playable streams. collectStreams
 * either asks each radio client to identify a URL directly or, for playlist-like or unidentified
 * URLs, downloads and parses the playlist in resolvePlaylist and recurses into every URL it lists
 * through collectUrls. visitedUrls stops the recursion from handling a URL twice, so playlists
 * that point back at themselves still end. Each stream found is added to streams and reported at
 * once through onStream, and the whole list goes out through onStreams when run finishes; failures
 * go to onError and interrupt the thread.
 */
package com.telvitor.plugin.tunein.stream;

import android.text.TextUtils;

import com.telvitor.parser.content.type.ContentType;
import com.telvitor.parser.playlist.SpecificPlaylist;
import com.telvitor.parser.playlist.SpecificPlaylistFactory;
import com.telvitor.parser.playlist.SpecificPlaylistProvider;
import com.telvitor.plugin.tunein.Paths;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.api.TuneinAPI;
import com.telvitor.plugin.tunein.category.BaseTrack;
import com.telvitor.plugin.tunein.stream.radio.Stream;
import com.telvitor.plugin.tunein.stream.radio.clients.IRadioClient;
import com.telvitor.plugin.tunein.stream.radio.clients.RadioClientFactory;
import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParsingMode;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class StreamCollector extends Thread {
    private static final String TAG = StreamCollector.class.getSimpleName();
    /**
     * Static, so it is shared by every collector; it is filled once, on first construction, from
     * the MIME types of all playlist providers and decides whether a body of unknown length may be
     * read as a playlist.
     */
    private static Set<String> supportedMimeTypes = new LinkedHashSet<>();
    private final Paths paths;
    private final OkHttpClient httpClient;
    private List<Stream> streams = new ArrayList<>(0);
    private List<IRadioClient> radioClients = new ArrayList<>(0);
    private List<URL> visitedUrls = new ArrayList<>(0);
    private BaseTrack track;
    private IStreamCollectorListener listener;

    private StreamCollector(Paths paths, BaseTrack track) {
        super();
        this.paths = paths;
        this.track = track;
        // Only the first collector fills the set; later ones reuse it as it is.
        if (supportedMimeTypes.isEmpty()) {
            for (SpecificPlaylistProvider sp : SpecificPlaylistFactory.getInstance().getProviders()) {
                for (ContentType ct : sp.getContentTypes()) {
                    supportedMimeTypes.addAll(Arrays.asList(ct.getMimeTypes()));
                }
            }
        }

        // The order matters: collectStreams tries these clients in this order and keeps the first
        // stream any of them returns.
        try {
            this.radioClients.add(RadioClientFactory.create(1));
            this.radioClients.add(RadioClientFactory.create(2));
            this.radioClients.add(RadioClientFactory.create(3));
        } catch (IOException e) {
            TuneinLogger.error(TAG, "Error creating streams: " + e.getMessage());
            reportError("Error creating streams");
        }

        // Connect, write and read each time out after 5 seconds, so one slow server cannot hold up
        // the collection for long.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);
        builder.writeTimeout(5, TimeUnit.SECONDS);
        builder.readTimeout(5, TimeUnit.SECONDS);
        httpClient = builder.build();
    }

    /**
     * The listener is set before start() so that run and every callback it triggers already see
     * it.
     */
    static StreamCollector startCollecting(final Paths paths, BaseTrack track, IStreamCollectorListener listener) {
        StreamCollector streamCollector = new StreamCollector(paths, track);
        streamCollector.setListener(listener);
        streamCollector.start();
        return streamCollector;
    }

    /**
     * Besides notifying the listener, interrupting sets the flag that run and collectStreams
     * check, so no further URLs are visited.
     */
    private void reportError(String text) {
        if (listener != null) {
            listener.onError(text);
        }
        interrupt();
    }

    private List<URL> extractUrls(String string) {
        List<URL> ret = new ArrayList<>(0);
        String pattern = "href=\"([^\"]+)\"";
        Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = regex.matcher(string);
        while (matcher.find()) {
            String s = matcher.group(1);
            try {
                URL listUrl = new URL(s);
                ret.add(listUrl);
            } catch (MalformedURLException e) {
                TuneinLogger.error(TAG, e.getMessage());
            }
        }
        return ret;
    }

    @Override
    public void run() {
        TuneinLogger.debug(TAG, "Start collecting streams for station: " + track.getTitle());
        URL url;
        try {
            url = new URL(track.getURL());
        } catch (MalformedURLException e) {
            TuneinLogger.error(TAG, "Unable to parse station URL: " + track.getURL() + ": " + e.getMessage());
            reportError("Unable to parse station URL");
            return;
        }
        // Stops here if the thread was interrupted before any network work began.
        if (isInterrupted()) {
            return;
        }
        try {
            collectStreams(url);
        } catch (IOException e) {
            TuneinLogger.error(TAG, "Error collecting streams for station URL: " + track.getURL() + ": " + e.getMessage());
            reportError("Error collecting streams");
            return;
        }
        // This is also reached with an empty or partial list when collectStreams returns early,
        // for example on a file URL or after an interrupt.
        if (listener != null) {
            listener.onStreams(streams);
        }

        // Coming after the listener call, this check only skips the final log line.
        if (isInterrupted()) {
            return;
        }

        TuneinLogger.debug(TAG, "Finished collecting streams for station: " + track.getTitle() + " = " + streams.size());
    }

    /**
     * Returns the URLs listed in the playlist at url, or null when the body is not recognised or
     * when it was an HLS master playlist whose variants were added straight to streams. HTTP and
     * parse failures are thrown as IOException, and the response is closed on every path by the
     * finally block.
     */
    private List<URL> resolvePlaylist(URL url) throws IOException {
        List<URL> urls = null;
        Response response = null;
        try {
            final Request request;
            try {
                final Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(url);
                request = requestBuilder.build();
            } catch (Exception e) {
                throw new IOException("Can't create request: " + e.getMessage());
            }
            response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException("Unable to connect: " + response);
            }
            final ResponseBody entity = response.body();
            if (entity == null) {
                throw new IOException("Response body is null: " + response);
            }
            String contentType = response.header("Content-Type");
            // A length of -1 means the server sent no length; such a body is read as text only
            // when its MIME type is a supported playlist type, and otherwise it is tried as an M3U
            // master playlist.
            if (entity.contentLength() == -1) {
                if (TextUtils.isEmpty(contentType)) {
                    throw new IOException("Content length is unknown. Content-Type is empty");
                }
                final MediaType mediaType = MediaType.parse(contentType);
                if (mediaType == null) {
                    throw new IOException("Content length is unknown. Content-Type can't be parsed");
                }
                // Drops any parameters, so "audio/x-mpegurl; charset=utf-8" becomes
                // "audio/x-mpegurl" before the lookup.
                String mimeType = mediaType.type() + "/" + mediaType.subtype();
                boolean supported = supportedMimeTypes.contains(mimeType);
                if (!supported) {
                    // Unknown content type: try reading it as an M3U master playlist
                    boolean identified = false;
                    InputStream is = null;
                    try {
                        is = url.openStream();
                        final PlaylistParser parser = new PlaylistParser(is, Format.EXT_M3U, Encoding.UTF_8, ParsingMode.LENIENT);
                        final Playlist playlist = parser.parse();
                        if (playlist.hasMasterPlaylist()) {
                            final List<PlaylistData> playlistDatas = playlist.getMasterPlaylist().getPlaylists();
                            if (playlistDatas != null && !playlistDatas.isEmpty()) {
                                final IRadioClient client = RadioClientFactory.create(4);
                                for (PlaylistData playlistData : playlistDatas) {
                                    final Stream stream = client.identify(new URL(url, playlistData.getUri()));
                                    if (stream != null) {
                                        identified = true;
                                        if (playlistData.getStreamInfo() != null) {
                                            stream.bitrate = playlistData.getStreamInfo().getBandwidth();
                                        }
                                        streams.add(stream);
                                        if (listener != null) {
                                            listener.onStream(stream);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // not a parsable M3U playlist
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                // pass
                            }
                        }
                    }
                    // Null tells collectStreams there is nothing to recurse into; since no
                    // exception is thrown, it only logs and the streams already added count as
                    // found.
                    if (identified) {
                        return null;
                    }
                    throw new IOException("Content length is unknown. Content-Type is not supported: " + contentType);
                }
            }
            String body = entity.string();
            // The playlist factory reads from a file, so the body goes to a temporary file that is
            // deleted right after parsing, even if readFrom throws.
            File file = writeTempFile(body);
            final SpecificPlaylist playlist;
            try {
                playlist = SpecificPlaylistFactory.getInstance().readFrom(file);
            } finally {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            if (playlist != null) {
                urls = com.telvitor.parser.utils.Utils.getUrls(playlist.toPlaylist().getRootSequence());
            } else {
                // When no playlist format matches, ASF bodies are scanned for href attributes
                // instead.
                if (contentType != null && contentType.equals("video/x-ms-asf")) {
                    urls = extractUrls(body);
                }
            }
            // A null result is logged but returned, not thrown; the caller decides whether that is
            // an error.
            if (urls == null) {
                TuneinLogger.error(TAG, "Unable to parse playlist URL: " + url.toString());
            }
            return urls;
        } catch (IOException e) {
            TuneinLogger.error(TAG, "Parse playlist: " + e.getMessage());
            throw e;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    public void setListener(IStreamCollectorListener listener) {
        this.listener = listener;
    }

    /**
     * A failure on one URL does not stop its siblings; the last error is rethrown only if streams
     * is still empty, and since streams spans the whole run, a stream found earlier on any branch
     * also suppresses it. With three URLs where the first two fail and the third yields a stream,
     * nothing is thrown.
     */
    private void collectUrls(List<URL> urls) throws IOException {
        IOException lastError = null;
        for (URL url : urls) {
            try {
                collectStreams(url);
            } catch (IOException e) {
                lastError = e;
            }
        }
        if (lastError != null && streams.isEmpty()) {
            throw lastError;
        }
    }

    private void collectStreams(URL url) throws IOException {
        // The URL is marked visited before any work, so a playlist that lists itself is skipped on
        // the second visit.
        if (visitedUrls.contains(url)) {
            return;
        }
        if (isInterrupted()) {
            return;
        }
        visitedUrls.add(url);
        // Local file URLs named inside remote playlists are ignored.
        if (url.getProtocol().equals("file")) {
            TuneinLogger.warn(TAG, "Skipping unsupported URL " + url + " for station " + track);
            return;
        }
        Stream stream = null;
        String hostName = url.toString();
        String path = url.getPath();
        // URLs on the TuneIn hosts or ending in a playlist extension skip client identification,
        // e.g. a path ending "/listen.pls" goes straight to resolvePlaylist; every other URL is
        // first offered to each radio client in turn.
        if (hostName.contains("opml.radiotime.com") || hostName.startsWith(TuneinAPI.getBaseUrl()) || path.endsWith(".asx") || path.endsWith(".pls") || path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".wmx")) {
            // playlists are resolved below
        } else {
            for (IRadioClient client : radioClients) {
                stream = client.identify(url);
                if (stream != null) {
                    break;
                }
            }
        }
        if (stream != null) {
            streams.add(stream);
            if (listener != null) {
                listener.onStream(stream);
            }
        } else {
            // A resolve error is rethrown only when no URLs came back. Sibling URLs are still
            // tried, and it ends the whole run only if no stream was found.
            IOException lastError = null;
            List<URL> urls = null;
            try {
                urls = resolvePlaylist(url);
            } catch (IOException e) {
                TuneinLogger.error(TAG, e.getMessage());
                lastError = e;
            }
            // A non-empty list is followed recursively; any resolve error is then dropped, since
            // collectUrls decides on its own whether to throw.
            if (urls != null && urls.size() != 0) {
                collectUrls(urls);
            } else {
                TuneinLogger.error(TAG, "Unable to identify stream URL: " + url.toString());
                if (lastError != null) {
                    throw lastError;
                }
            }
        }
    }

    /**
     * Callbacks run on the collector thread; onStream may fire several times before onStreams, and
     * after onError no onStreams follows.
     */
    interface IStreamCollectorListener {
        void onStream(Stream stream);

        void onStreams(List<Stream> streams);

        void onError(String message);
    }

    /**
     * Creates a file named playlist…temp in the internal cache directory and writes the body with
     * the platform default charset; the caller must delete it.
     */
    private File writeTempFile(String body) throws IOException {
        File file = File.createTempFile("playlist", "temp", paths.getInternalCacheDir());
        final FileOutputStream output = new FileOutputStream(file);
        final OutputStreamWriter writer = new OutputStreamWriter(output);
        try {
            writer.write(body);
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        } finally {
            try {
                writer.close();
                output.close();
            } catch (IOException e) {
                // pass
            }
        }
        return file;
    }
}
