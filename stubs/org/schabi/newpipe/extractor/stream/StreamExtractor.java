// Part of the extractor stand-in (see NewPipe): fetchPage() fetches the watch page through the Downloader,
// getAudioStreams() reads the audio streams from the player response the page embeds
// (var ytInitialPlayerResponse = {...};): streamingData.formats and .adaptiveFormats, each with url, mimeType
// and averageBitrate (or bitrate).
// Streams whose type is neither audio/mp4 (M4A) nor audio/mpeg (MP3) are left out.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.utils.Parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class StreamExtractor {

    private final Downloader downloader;
    private final String url;
    private String page;

    public StreamExtractor(Downloader downloader, String url) {
        this.downloader = downloader;
        this.url = url;
    }

    public void fetchPage() throws IOException, ExtractionException {
        Response response = downloader.execute(new Request("GET", url,
                Collections.<String, List<String>>emptyMap(), null));
        if (response.responseCode() >= 400 || response.responseBody() == null) {
            throw new ExtractionException("HTTP " + response.responseCode() + " for " + url);
        }
        page = response.responseBody();
    }

    public List<AudioStream> getAudioStreams() throws IOException, ExtractionException {
        if (page == null) {
            throw new ExtractionException("Page not fetched: " + url);
        }
        List<AudioStream> streams = new ArrayList<>();
        try {
            JSONObject player = new JSONObject(
                    Parser.matchGroup1("ytInitialPlayerResponse\\s*=\\s*(\\{.*?\\});", page));
            JSONObject playability = player.optJSONObject("playabilityStatus");
            if (playability != null && !"OK".equals(playability.optString("status", "OK"))) {
                throw new ExtractionException("Not playable: " + playability.optString("reason"));
            }
            JSONObject streamingData = player.getJSONObject("streamingData");
            for (String list : new String[]{"formats", "adaptiveFormats"}) {
                JSONArray formats = streamingData.optJSONArray(list);
                for (int i = 0; formats != null && i < formats.length(); i++) {
                    JSONObject format = formats.getJSONObject(i);
                    MediaFormat mediaFormat = audioFormat(format.optString("mimeType"));
                    if (mediaFormat != null && format.has("url")) {
                        int bitrate = format.optInt("averageBitrate", format.optInt("bitrate"));
                        streams.add(new AudioStream(format.getString("url"), mediaFormat, bitrate));
                    }
                }
            }
        } catch (Parser.RegexException e) {
            throw new ExtractionException("No player response in " + url);
        } catch (JSONException e) {
            throw new ExtractionException("Bad player response: " + e.getMessage());
        }
        return streams;
    }

    private static MediaFormat audioFormat(String mimeType) {
        String type = mimeType.split(";")[0].trim().toLowerCase(Locale.ENGLISH);
        if (type.equals("audio/mp4")) {
            return MediaFormat.M4A;
        }
        if (type.equals("audio/mpeg")) {
            return MediaFormat.MP3;
        }
        return null;
    }
}
