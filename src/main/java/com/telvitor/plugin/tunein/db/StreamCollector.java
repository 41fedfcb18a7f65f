/*
 * Resolves one station's URL into playable streams on a background thread. collectStreams
 * constructs the collector, attaches the listener and starts it; run parses the track URL and
 * hands it to collect, which either asks each radio client to identify the URL as a stream or
 * downloads it as a playlist and recurses into its entries. Each identified stream is reported
 * through onStream as it is found, and the whole list goes to onStreams at the end. Failures go
 * through onError, which also interrupts the thread so later isInterrupted checks stop the walk.
 * Supported playlist MIME types sit in a static set shared by all instances.
 */
package com.telvitor.plugin.tunein.db;

import android.text.TextUtils;

import com.telvitor.parser.content.type.ContentType;
import com.telvitor.parser.playlist.SpecificPlaylist;
import com.telvitor.parser.playlist.SpecificPlaylistFactory;
import com.telvitor.parser.playlist.SpecificPlaylistProvider;
import com.telvitor.parser.utils.Utils;
import com.telvitor.plugin.tunein.Paths;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.radio.Stream;
import com.telvitor.plugin.tunein.radio.clients.IRadioClient;
import com.telvitor.plugin.tunein.radio.clients.RadioClientFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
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

/**
 * Each instance serves a single track and a single run; the stream list, visited list and radio
 * clients are per instance and are read and written only by the methods below.
 */
final class StreamCollector extends Thread {

    /**
     * onStream fires once per identified stream, onStreams once with the full list when collection
     * ends, and onError on failure.
     */
    interface IStreamCollectorListener {
        void onError(String message);

        void onStream(Stream stream);

        void onStreams(List<Stream> streams);
    }

    private static final String TAG = StreamCollector.class.getSimpleName();
    /**
     * Filled by the first constructor call that finds it empty, then reused by every later
     * instance; the LinkedHashSet drops MIME types that several providers share.
     */
    private static Set<String> sSupportedContentTypes = new LinkedHashSet<>();

    private final Paths mPaths;
    private final OkHttpClient mClient;
    private List<Stream> mStreams = new ArrayList<>(0);
    private List<IRadioClient> mRadioClients = new ArrayList<>(0);
    private IStreamCollectorListener mListener;
    private BaseTrack mTrack;
    /**
     * Every URL handed to collect is added here, so a URL is visited at most once per run;
     * contains relies on URL.equals.
     */
    private List<URL> mVisitedUrls = new ArrayList<>(0);

    /**
     * Private, so instances come from collectStreams; the listener is not yet set here, which
     * means an onError raised in this constructor only interrupts.
     */
    private StreamCollector(Paths paths, BaseTrack track) {
        mPaths = paths;
        mTrack = track;

        if (sSupportedContentTypes.isEmpty()) {
            Iterator<SpecificPlaylistProvider> providers = SpecificPlaylistFactory.getInstance().getProviders().iterator();
            while (providers.hasNext()) {
                SpecificPlaylistProvider provider = providers.next();
                for (ContentType contentType : provider.getContentTypes()) {
                    sSupportedContentTypes.addAll(Arrays.asList(contentType.getMimeTypes()));
                }
            }
        }

        // The clients are tried in this list order by collect, and the first one that identifies a
        // URL wins.
        try {
            mRadioClients.add(RadioClientFactory.create(1));
            mRadioClients.add(RadioClientFactory.create(2));
            mRadioClients.add(RadioClientFactory.create(3));
        } catch (IOException e) {
            TuneinLogger.e(TAG, "Error creating streams: " + e.getMessage());
            onError("Error creating streams");
        }

        // Five-second connect, write and read timeouts apply to every playlist download in
        // parsePlaylist.
        mClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Writes the downloaded text to a temp file in the cache directory, because
     * SpecificPlaylistFactory reads from a file; parsePlaylist deletes the file after reading it.
     */
    private File cachePlaylist(final String content) throws IOException {
        final File playlist = File.createTempFile("playlist", "temp", mPaths.getCacheDir());

        FileOutputStream os = new FileOutputStream(playlist);
        OutputStreamWriter writer = new OutputStreamWriter(os);
        try {
            writer.write(content);
        } catch (IOException e) {
            playlist.delete();
        } finally {
            try {
                writer.close();
                os.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
        return playlist;
    }

    /**
     * Visits one URL, depth first: a stream is recorded and reported at once, otherwise the URL's
     * playlist entries are each collected in turn through collect(List).
     */
    private void collect(URL url) throws IOException {
        // The check comes before the add, so a cycle such as A listing B and B listing A stops on
        // the second visit to A.
        if (mVisitedUrls.contains(url)) {
            return; // Avoid infinite loop when a playlist points to itself.
        }
        if (isInterrupted()) return;

        mVisitedUrls.add(url);

        // file URLs are marked as visited and then skipped without being identified or parsed.
        if (url.getProtocol().equals("file")) {
            TuneinLogger.w(TAG, "Skipping unsupported URL " + url + " for station " + mTrack);
            return;
        }

        // Resolve playlist URL to stream URL or another playlist
        Stream stream = null;
        String urlString = url.toString();
        final String path = url.getPath();
        if (!urlString.contains("opml.radiotime.com") && !path.endsWith(".asx") && !path.endsWith(".pls") && !path.endsWith(".m3u") && !path.endsWith(".m3u8") && !path.endsWith(".wmx")) {
            for (IRadioClient radioClient : mRadioClients) {
                stream = radioClient.identify(url);
                if (stream != null) {
                    break;
                }
            }
        }

        if (stream != null) {
            mStreams.add(stream);
            if (mListener != null) {
                mListener.onStream(stream);
            }
        } else {
            // A parse failure is logged here and not rethrown, so one bad entry does not end the
            // walk over its siblings.
            List<URL> urls = null;
            try {
                urls = parsePlaylist(url);
            } catch (IOException e) {
                TuneinLogger.e(TAG, e.getMessage());
            }

            // null means no parser recognised the content, and an empty list means a playlist with
            // no entries; both end this branch.
            if (urls == null || urls.size() == 0) {
                TuneinLogger.e(TAG, "Unable to identify stream URL: " + url.toString());
            } else {
                collect(urls);
            }
        }
    }

    private void collect(List<URL> urls) throws IOException {
        for (URL url : urls) {
            collect(url);
        }
    }

    /**
     * The listener is set before start so that every callback from run reaches it.
     */
    static StreamCollector collectStreams(Paths paths, BaseTrack track, IStreamCollectorListener listener) {
        StreamCollector instance = new StreamCollector(paths, track);
        instance.setListener(listener);
        instance.start();
        return instance;
    }

    /**
     * After the interrupt, the isInterrupted checks in collect and run end further work.
     */
    private void onError(String error) {
        if (mListener != null) {
            mListener.onError(error);
        }
        this.interrupt();
    }

    private List<URL> parseASX(String content) {
        List<URL> urls = new ArrayList<>(0);
        Pattern pattern = Pattern.compile("href=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            final String urlString = matcher.group(1);
            try {
                final URL url = new URL(urlString);
                urls.add(url);
            } catch (MalformedURLException e) {
                TuneinLogger.e(TAG, e.getMessage());
            }
        }
        return urls;
    }

    /**
     * Returns the playlist entries, or null when neither the playlist factory nor the ASX fallback
     * recognises the content; network and HTTP failures are logged and then rethrown as
     * IOException.
     */
    private List<URL> parsePlaylist(URL url) throws IOException {
        List<URL> urls = null;

        Response response = null;
        try {
            Request request;

            // Any exception from building the request is rethrown as IOException, so callers
            // handle only one exception type.
            try {
                request = new Request.Builder()
                        .url(url)
                        .build();
            } catch (Exception e) {
                throw new IOException("Can't create request: " + e.getMessage());
            }

            response = mClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException("Unable to connect: " + response);
            }

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("Response body is null: " + response);
            }

            String contentType = response.header("Content-Type");
            // An unknown length (-1) is accepted only for a known playlist MIME type, because
            // string() below reads the whole body. Parameters are removed before the lookup, so
            // "text/plain; charset=utf-8" is checked as "text/plain".
            if (responseBody.contentLength() == -1) {
                if (TextUtils.isEmpty(contentType)) {
                    throw new IOException("Content length is unknown. Content-Type is empty");
                }
                MediaType mediaType = MediaType.parse(contentType);
                if (mediaType == null) {
                    throw new IOException("Content length is unknown. Content-Type can't be parsed");
                }
                String pureContentType = mediaType.type() + '/' + mediaType.subtype();
                if (!sSupportedContentTypes.contains(pureContentType)) {
                    throw new IOException("Content length is unknown. Content-Type is not supported: " + contentType);
                }
            }

            // The text is kept in memory as well as written to disk, because the ASX fallback
            // parses the string.
            final String content = responseBody.string();
            final File playlist = cachePlaylist(content);


            SpecificPlaylist pl;
            try {
                pl = SpecificPlaylistFactory.getInstance().readFrom(playlist);
            } finally {
                playlist.delete();
            }

            if (pl != null) {
                urls = Utils.getPlaylistMediaItems(pl.toPlaylist().getRootSequence());
            } else if (contentType != null && contentType.equals("video/x-ms-asf")) {
                urls = parseASX(content);
            }

            if (urls == null) {
                TuneinLogger.e(TAG, "Unable to parse playlist URL: " + url.toString());
            }
        } catch (IOException e) {
            TuneinLogger.e(TAG, "Parse playlist: " + e.getMessage());
            throw e;
        } finally {
            // The response is closed on every path, including the rethrow.
            if (response != null) {
                response.close();
            }
        }

        return urls;
    }

    @Override
    public void run() {
        TuneinLogger.d(TAG, "Start collecting streams for station: " + mTrack.getTitle());

        URL stationUrl = null;
        try {
            stationUrl = new URL(mTrack.getURL());
        } catch (MalformedURLException e) {
            TuneinLogger.e(TAG, "Unable to parse station URL: " + mTrack.getURL() + ": " + e.getMessage());
            onError("Unable to parse station URL");
            return;
        }

        if (isInterrupted()) return;

        try {
            collect(stationUrl);
        } catch (IOException e) {
            TuneinLogger.e(TAG, "Error collecting streams for station URL: " + mTrack.getURL() + ": " + e.getMessage());
            onError("Error collecting streams");
            return;
        }

        // onStreams is called even with an empty list, or with a partial one when collect stopped
        // early because of an interrupt.
        if (mListener != null) {
            mListener.onStreams(mStreams);
        }

        // This check only skips the final log line.
        if (isInterrupted()) return;

        TuneinLogger.d(TAG, "Finished collecting streams for station: " + mTrack.getTitle() + " = " + mStreams.size());
    }

    public void setListener(IStreamCollectorListener listener) {
        mListener = listener;
    }
}
