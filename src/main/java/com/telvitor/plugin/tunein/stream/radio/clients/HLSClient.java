/*
 * Plays an HLS media playlist by refreshing the playlist, downloading its segments into memory and
 * handing out one whole segment per read. connect runs the first refresh. Each read refreshes
 * again when pendingTracks runs low, tops the in-memory buffer up through fillBuffer and
 * downloadSegment, and returns the head of segments. Tracks move from pendingTracks into segments
 * and are remembered in downloadedTracks, so a later refresh does not queue them twice. Each
 * segment's PCR timestamps are shifted by pcrOffset so they follow on from the previous segment.
 * The last segment handed out is saved to preferences, so a reconnect to the same URL can resume
 * after it.
 */
package com.telvitor.plugin.tunein.stream.radio.clients;

import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.stream.radio.Stream;
import com.telvitor.plugin.tunein.utils.HLSHelper;
import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParsingMode;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.TrackData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownServiceException;
import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class HLSClient implements IRadioClient {
    static final private String TAG = "HLSClient";

    /**
     * 200 KiB target: read keeps downloading while the queued segment bytes total less than
     * 204800.
     */
    private static final int MIN_BUFFER_SIZE = 200 * 1024;

    /**
     * Upper bound on downloadedTracks; markDownloaded drops the oldest entry once the list grows
     * past it.
     */
    private static final int MAX_DOWNLOADED_TRACKS = 100;

    /**
     * Gap, in PCR units, between a segment's first PCR and the previous segment's last PCR. When
     * the gap is larger than this, downloadSegment computes a new pcrOffset.
     */
    private static final int PCR_TRESHOLD = 24000;

    private Stream stream;

    /**
     * pendingTracks holds playlist tracks not yet fetched, in playlist order. segments holds
     * downloaded bytes waiting for read. downloadedTracks holds tracks that were fetched or
     * deliberately skipped.
     */
    private Queue<TrackData> pendingTracks = new ArrayDeque<>();
    private Queue<HlsData> segments = new ArrayDeque<>();
    private List<TrackData> downloadedTracks = new LinkedList<>();

    /**
     * Size of the latest media playlist. read refreshes once pendingTracks shrinks to a third of
     * it.
     */
    private int trackCount = 0;

    private final OkHttpClient httpClient;
    private final PluginPreferences preferences;

    /**
     * pcrOffset is applied to every downloaded segment. lastPcr and pcrDiff describe the previous
     * segment, meaning its last PCR and its span, and are seeded from preferences while zero.
     */
    private long pcrOffset;
    private long lastPcr;
    private long pcrDiff;
    /**
     * recovering is set by updatePlaylist when a session is being resumed and cleared by the next
     * downloadSegment. connecting marks the first refresh after connect.
     */
    private boolean recovering;
    private boolean connecting;

    private HLSClient(PluginPreferences preferences) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);
        builder.writeTimeout(5, TimeUnit.SECONDS);
        builder.readTimeout(5, TimeUnit.SECONDS);
        httpClient = builder.build();
        this.preferences = preferences;
    }

    static HLSClient create(PluginPreferences preferences) {
        return new HLSClient(preferences);
    }

    private boolean isDownloaded(TrackData trackData) {
        return downloadedTracks.contains(trackData);
    }

    /**
     * Sums every queued segment on each call, and fillBuffer calls it on every loop pass.
     */
    private int bufferedSize() {
        int size = 0;
        for (HlsData segment : segments) {
            size += segment.getBytes().length;
        }
        return size;
    }

    private void fillBuffer() {
        // Peek, download, then poll. A failed download leaves the track at the head, so the next
        // read retries it, unless the server rejected it with a 4xx status, which skips it.
        while (bufferedSize() < MIN_BUFFER_SIZE) {
            final TrackData trackData = pendingTracks.peek();
            if (trackData == null) {
                // An empty queue ends filling, and read then serves whatever is already buffered.
                return;
            }

            try {
                downloadSegment(trackData.getUri());
            } catch (UnknownServiceException e) {
                TuneinLogger.debug(TAG, "internalDownload(): " + e.getMessage());
                // A skipped track is still recorded, so later playlist refreshes do not queue it
                // again.
                markDownloaded(pendingTracks.poll());
                continue;
            } catch (IOException e) {
                TuneinLogger.debug(TAG, "internalDownload(): " + e.getMessage());
                return;
            }

            markDownloaded(pendingTracks.poll());
        }
    }

    /**
     * Does not touch recovering, connecting or the saved preferences, so a later connect can
     * still recover.
     */
    private void reset() {
        segments.clear();
        downloadedTracks.clear();
        pendingTracks.clear();
        // With trackCount at 0, the next read always refreshes, because pendingTracks.size() <= 0
        // holds for an empty queue.
        trackCount = 0;
        pcrOffset = 0;
        lastPcr = 0;
        pcrDiff = 0;
    }

    /**
     * Fetches stream.url and parses it leniently as M3U. Each track not already pending or
     * downloaded is appended to pendingTracks. A playlist without a media playlist changes
     * nothing.
     */
    private void updatePlaylist() throws IOException {
        Response response = null;
        InputStream stream = null;

        try {
            final Request request = new Request.Builder()
                    .url(this.stream.url)
                    .build();

            response = httpClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                // read logs either kind of failure and carries on with what is buffered; connect
                // passes it on to its caller.
                if (response.code() >= 400 && response.code() < 500) {
                    throw new UnknownServiceException("Unable to connect: " + response);
                }

                throw new IOException("Unable to connect: " + response);
            }

            final ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Response body is null: " + response);
            }

            stream = body.byteStream();

            final PlaylistParser parser = new PlaylistParser(stream, Format.M3U, Encoding.UTF_8, ParsingMode.LENIENT);

            Playlist playlist;
            try {
                playlist = parser.parse();
            } catch (Exception e) {
                // Parser failures are wrapped so callers only deal with IOException.
                throw new IOException("Can't parse playlist: " + e.getMessage());
            }

            if (playlist.hasMediaPlaylist()) {
                List<TrackData> items = playlist.getMediaPlaylist().getTracks();
                // trackCount is updated even when the recovery check below returns early.
                trackCount = items.size();
                int startIndex = 0;

                // Only the first refresh after connect runs this. hls_last_stream still holds the
                // previous session's URL because connect writes it afterwards.
                if (connecting) {
                    connecting = false;
                    final String lastStream = preferences.getString("hls_last_stream", "");
                    // The comparison is case-insensitive over the whole URL string.
                    if (lastStream.equalsIgnoreCase(this.stream.url.toString())) {
                        recovering = true;
                        final String lastUrl = preferences.getString("hls_last_url", "not found");
                        TuneinLogger.debug(TAG, "Recover last url: " + lastUrl);
                        for (int i = 0; i < items.size(); i++) {
                            final TrackData item = items.get(i);
                            // The saved value is HlsData.url, the URI exactly as written in the
                            // playlist, so it is compared against item.getUri() before any
                            // resolution.
                            if (lastUrl.equalsIgnoreCase(item.getUri())) {
                                TuneinLogger.debug(TAG, String.format(Locale.ENGLISH, "Last url found, index: %d. Size : %d ", i, items.size()));
                                // Example: in a playlist of 6 tracks with the saved URI at index
                                // 2, startIndex becomes 3, tracks 0 to 2 are marked downloaded and
                                // tracks 3 to 5 are queued. If the URI is absent, startIndex stays
                                // 0 and the whole playlist is queued, but recovering stays true.
                                startIndex = i + 1;
                                break;
                            }
                        }
                        if (startIndex != 0) {
                            for (int i = 0; i < startIndex; i++) {
                                markDownloaded(items.get(i));
                            }
                        }
                    } else {
                        TuneinLogger.debug(TAG, "Not the same stream, don't recover");
                        // Nothing is queued on this path. pendingTracks stays empty, so the next
                        // read refreshes again with connecting false and queues the whole
                        // playlist.
                        return;
                    }
                }

                for (int i = startIndex; i < items.size(); i++) {
                    final TrackData item = items.get(i);
                    if (item != null
                            && !pendingTracks.contains(item)
                            && !isDownloaded(item)
                    ) {
                        // URIs containing "mediatailor" are recorded as downloaded without being
                        // fetched, so they never reach segments.
                        if (item.getUri().contains("mediatailor")) {
                            TuneinLogger.debug(TAG, "mark track as downloaded: " + item.getUri());
                            markDownloaded(item);
                        } else {
                            TuneinLogger.debug(TAG, "add track for download: " + item.getUri());
                            pendingTracks.add(item);
                        }
                    }
                }
            }
        } finally {
            try {
                // Close failures are ignored; the response is closed before the byte stream.
                if (response != null)
                    response.close();
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public int getBufferSize() {
        // read requires its size argument to equal this value. When nothing is buffered this is 0,
        // and read with size 0 returns 0 without consuming anything.
        if (!segments.isEmpty()) {
            return segments.peek().getBytes().length;
        } else {
            return 0;
        }
    }

    @Override
    public void close() {
        TuneinLogger.debug(TAG, "close()");

        // Only clears in-memory state; the saved preferences survive, so the next connect to the
        // same URL can resume.
        reset();
    }

    @Override
    public Stream identify(final URL url) {
        // Accepts the URL only if it parses as a media playlist. A master playlist, a failed
        // request or a parse error yields null.
        final Request request = new Request.Builder().url(url).build();

        Response response = null;
        try {
            response = httpClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                throw new IOException("Unable to connect: " + response);
            }

            final ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Response body is null: " + response);
            }

            InputStream stream = body.byteStream();

            final PlaylistParser parser = new PlaylistParser(stream, Format.M3U, Encoding.UTF_8, ParsingMode.LENIENT);

            final Playlist playlist = parser.parse();

            if (playlist.hasMediaPlaylist()) {
                Stream stream2 = new Stream();
                stream2.url = url;
                stream2.name = url.getHost();
                stream2.serverType = 4;
                stream2.contentType = "audio/mpeg";
                return stream2;
            }

            return null;
        } catch (Exception exp) {
            TuneinLogger.debug(TAG, "HLS client identify: " + exp.getMessage());
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return null;
    }

    @Override
    public void setStream(Stream stream) {
        this.stream = stream;
    }

    @Override
    public Stream connect() throws IOException {
        TuneinLogger.debug(TAG, "connect()");
        // Set before the refresh so updatePlaylist runs the recovery check. If the refresh
        // throws, hls_last_stream is not updated.
        connecting = true;
        updatePlaylist();
        preferences.applyString("hls_last_stream", stream.url.toString());
        return stream;
    }

    @Override
    public int read(byte[] buffer, int size) throws IOException {
        try {
            // Example: a playlist of 10 tracks gives 10 / 3 = 3, so a refresh happens once 3 or
            // fewer tracks are pending. A failed refresh is only logged.
            if (pendingTracks.size() <= trackCount / 3) {
                updatePlaylist();
            }
        } catch (IOException e) {
            TuneinLogger.error(TAG, "updatePlaylist(): " + e.getMessage());
        }

        // fillBuffer appends at the tail, so a head segment whose size the caller already got from
        // getBufferSize stays at the head.
        if (bufferedSize() < MIN_BUFFER_SIZE) {
            fillBuffer();
        }
        if (size == 0 || segments.isEmpty()) {
            return 0;
        }
        HlsData data = segments.poll();
        // Example: getBufferSize reports 18800, so the caller must pass 18800; any other size
        // throws after the segment has been polled.
        if (data == null || data.getBytes().length != size) {
            throw new IOException("Wrong length!");
        }

        System.arraycopy(data.getBytes(), 0, buffer, 0, size);
        // Saved for each segment handed out, so a reconnect resumes after the last segment read,
        // not the last one downloaded.
        saveLastUrl(data);
        return size;
    }

    private void downloadSegment(String url) throws IOException {
        TuneinLogger.debug(TAG, "internalDownload(): " + url);
        Response response = null;

        try {
            final Request request = new Request.Builder().url(new URL(this.stream.url, url)).build();
            response = httpClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                if (response.code() >= 400 && response.code() < 500) {
                    throw new UnknownServiceException("Unable to connect: " + response);
                }
                throw new IOException("Unable to connect: " + response);
            }

            final ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Response body is null: " + response);
            }

            byte[] segment = body.bytes();
            if (segment == null) {
                return;
            }

            long firstPcr = HLSHelper.findFirstPcr(segment);

            // Runs once, on the first segment after a resumed connect. It aligns this segment's
            // timestamps with the PCR saved from the previous session.
            if (recovering) {
                recovering = false;
                long lastPcr = preferences.getLong("hls_last_pcr", 0L);
                long lastPcrDiff = preferences.getLong("hls_pcr_diff", 0L);
                if (lastPcr != 0 && lastPcrDiff != 0) {
                    // Skipped when firstPcr equals this fixed value, which leaves pcrOffset
                    // unchanged.
                    if (firstPcr != -9223372036854775807L) {
                        pcrOffset = firstPcr - lastPcr;  //для рекавери
                        // Example: saved last PCR 500000 and first PCR 505000 give an offset of
                        // 5000, so no shift is applied. First PCR 400000 with saved span 90000
                        // gives -100000 + 90000 = -10000.
                        if ((firstPcr > lastPcr) && (pcrOffset < 12000)) {
                            pcrOffset = 0;
                        } else {
                            if (pcrOffset > 0)
                                pcrOffset -= lastPcrDiff;
                            else
                                pcrOffset += lastPcrDiff;
                        }
                    }
                }

                TuneinLogger.debug(TAG, String.format(Locale.ENGLISH, "Pcr need to be changed. Last pcr: %d. Pcr diff: %d. First pcr: %d. Diff: %d", lastPcr, lastPcrDiff, firstPcr, pcrOffset));
            }

            // If either value is still zero, both are reloaded from preferences, so the first
            // segment of a session compares against the saved state.
            if (lastPcr == 0 || pcrDiff == 0) {
                lastPcr = preferences.getLong("hls_last_pcr", 0L);
                pcrDiff = preferences.getLong("hls_pcr_diff", 0L);
            }

            if (lastPcr != 0 && pcrDiff != 0 && firstPcr != -9223372036854775807L) {
                // Example: lastPcr 1000000, firstPcr 1100000 and pcrDiff 90000 give currentDiff
                // 100000. That exceeds 24000 and differs from a zero offset by more than 24000, so
                // pcrOffset becomes 100000 - 90000 = 10000.
                final long currentDiff = firstPcr - lastPcr;
                if (Math.abs(currentDiff) > PCR_TRESHOLD) {
                    if (Math.abs(pcrOffset - currentDiff) > PCR_TRESHOLD) {
                        TuneinLogger.debug(TAG, "New diff: " + currentDiff);
                        pcrOffset = currentDiff;
                        if (pcrOffset > 0) {
                            pcrOffset -= pcrDiff;
                        } else {
                            pcrOffset += pcrDiff;
                        }
                    }
                }
            }

            if (pcrOffset != 0) {
                // Timestamps are shifted in place in the downloaded bytes before they are queued.
                HLSHelper.adjustTimestamps(segment, pcrOffset);
            }

            // Both values are read after the shift, so the next segment is compared against the
            // shifted timeline.
            lastPcr = HLSHelper.findLastPcr(segment);
            pcrDiff = HLSHelper.getPcrSpan(segment);
            segments.add(new HlsData(url, segment, lastPcr, pcrDiff));
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /**
     * Example: adding a 101st track to downloadedTracks removes the oldest entry, which keeps the
     * list at 100.
     */
    private void markDownloaded(TrackData track) {
        TuneinLogger.debug(TAG, "addDownloadedTrack(): " + track.getUri());

        if (track != null) {
            downloadedTracks.add(track);
        }

        if (downloadedTracks.size() > MAX_DOWNLOADED_TRACKS) {
            downloadedTracks.remove(0);
        }
    }

    /**
     * These keys are read back by updatePlaylist and downloadSegment on the next connect to the
     * same URL.
     */
    private void saveLastUrl(HlsData data) {
        // applyString and applyLong are called once per segment read, so these preferences track
        // playback position continuously.
        preferences.applyString("hls_last_url", data.getUrl());
        preferences.applyLong("hls_last_pcr", data.getPcr());
        preferences.applyLong("hls_pcr_diff", data.getPcrDiff());
        TuneinLogger.debug(TAG, "Save last url: " + data.getUrl());
    }

    @Override
    public String getArtist() {
        return "";
    }

    @Override
    public String getTitle() {
        return "";
    }

    private static final class HlsData {
        private final String url;
        private final byte[] bytes;
        private final long pcr;
        private final long pcrDiff;

        public HlsData(String url, byte[] bytes, long pcr, long pcrDiff) {
            this.url = url;
            this.bytes = bytes;
            this.pcr = pcr;
            this.pcrDiff = pcrDiff;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public long getPcr() {
            return pcr;
        }

        public long getPcrDiff() {
            return pcrDiff;
        }

        public String getUrl() {
            return url;
        }
    }

}
