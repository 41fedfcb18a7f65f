/*
 * Turns YouTube page data into media items. extractInitialData cuts the ytInitialData object
 * literal out of HTML. parsePlaylists and parseVideos walk renderer arrays and build items through
 * CategoryItemFactory, with -1 as the ID. parseDuration converts "h:mm:ss" text to seconds. Array
 * entries are parsed one at a time: an entry that throws is logged and skipped, so one malformed
 * entry does not drop the rest.
 */
package com.telvitor.plugin.youtube.api;

import android.text.TextUtils;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.youtube.YoutubeLogger;
import com.telvitor.plugin.youtube.storage.CategoryItemFactory;
import com.telvitor.plugin.youtube.utils.PluginUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.utils.Parser;

final class ParserHelper {

    private static final String TAG = "ParserHelper";

    /**
     * Accepts grid playlist and grid radio renderers only; entries with neither key are skipped
     * without logging. Title, playlist ID and first thumbnail are required, so missing any of them
     * skips the entry.
     */
    static List<CategoryItem> parsePlaylists(JSONArray contents) {
        List<CategoryItem> result = new ArrayList<>();
        for (int i = 0; i < contents.length(); i++) {
            try {
                JSONObject item = contents.getJSONObject(i);
                JSONObject playlistVideoRenderer = null;

                if (item.has("gridPlaylistRenderer")) {
                    playlistVideoRenderer = item.getJSONObject("gridPlaylistRenderer");
                } else if (item.has("gridRadioRenderer")) {
                    playlistVideoRenderer = item.getJSONObject("gridRadioRenderer");
                }

                if (playlistVideoRenderer != null) {
                    String playlistId = playlistVideoRenderer
                            .getString("playlistId");
                    String titleText = playlistVideoRenderer
                            .getJSONObject("title").getString("simpleText");
                    String videoId = "";
                    // Only radio playlists carry a starting video ID from their watch endpoint;
                    // for others videoId stays "".
                    boolean isSystemPlaylist = PluginUtils.isPlaylistRadio(playlistId);
                    if (isSystemPlaylist) {
                        videoId = playlistVideoRenderer
                                .getJSONObject("navigationEndpoint").getJSONObject("watchEndpoint")
                                .getString("videoId");
                    }
                    String thumbnailUrl = playlistVideoRenderer
                            .getJSONObject("thumbnail").getJSONArray("thumbnails").getJSONObject(0).getString("url");
                    // Any count text that Integer.parseInt rejects, or a missing count object,
                    // leaves the count at 0 instead of dropping the playlist.
                    int videoCount = 0;
                    try {
                        videoCount = Integer.parseInt(playlistVideoRenderer.getJSONObject("videoCountShortText").getString("simpleText"));
                    } catch (Exception e) {
                        // count is optional
                    }
                    result.add(CategoryItemFactory
                            .createPlaylistItem(-1, playlistId, videoId, titleText, videoCount,
                                    thumbnailUrl));
                }
            } catch (Exception e) {
                YoutubeLogger.error(TAG, "Can't parse playlist: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Tries the window["ytInitialData"] assignment first, then the var form. The non-greedy group
     * ends at the first "};" after the opening brace. Failing both raises IOException.
     */
    public static String extractInitialData(String html) throws IOException {
        String ytInitData;
        try {
            ytInitData = Parser.matchGroup1("window\\[\"ytInitialData\"\\]\\s*=\\s*(\\{.*?\\});", html);
        } catch (Parser.RegexException eIgnore) {
            try {
                ytInitData = Parser.matchGroup1("var\\s*ytInitialData\\s*=\\s*(\\{.*?\\});", html);
            } catch (Parser.RegexException e) {
                throw new IOException("Can't parse ytInitData");
            }
        }
        return ytInitData;
    }

    /**
     * Reads playlistVideoRenderer, falling back to playlistPanelVideoRenderer; if neither exists,
     * the thrown JSONException skips the entry.
     */
    static List<TrackCategoryItem> parseVideos(JSONArray contents) {
        List<TrackCategoryItem> result = new ArrayList<>();

        for (int i = 0; i < contents.length(); i++) {
            try {
                JSONObject item = contents.getJSONObject(i);
                JSONObject playlistVideoRenderer = null;
                try {
                    playlistVideoRenderer = item.getJSONObject("playlistVideoRenderer");
                } catch (JSONException ignore) {
                    playlistVideoRenderer = item.getJSONObject("playlistPanelVideoRenderer");
                }
                String videoId = playlistVideoRenderer.getString("videoId");

                String titleText;
                // Titles come from the first "runs" element or, failing that, from "simpleText".
                try {
                    titleText = playlistVideoRenderer.getJSONObject("title")
                            .getJSONArray("runs").getJSONObject(0).getString("text");
                } catch (JSONException ignore) {
                    titleText = playlistVideoRenderer.getJSONObject("title")
                            .getString("simpleText");
                }
                // Entries with an empty title are skipped silently, without the error log used for
                // parse failures.
                if (TextUtils.isEmpty(titleText)) continue;

                String thumbnailUrl = playlistVideoRenderer
                        .getJSONObject("thumbnail").getJSONArray("thumbnails")
                        .getJSONObject(0).getString("url");
                String shortByLine = playlistVideoRenderer
                        .getJSONObject("shortBylineText").getJSONArray("runs").getJSONObject(0).getString("text");
                // Uses numeric lengthSeconds when present, otherwise parses the displayed
                // lengthText; for example "4:05" gives 245 seconds.
                long duration;
                try {
                    duration = playlistVideoRenderer.getLong("lengthSeconds");
                } catch (JSONException ignore) {
                    String lengthText = playlistVideoRenderer
                            .getJSONObject("lengthText").getString("simpleText");
                    duration = parseDuration(lengthText);
                }

                // Duration is converted from seconds to milliseconds, so 245 becomes 245000.
                result.add(CategoryItemFactory.createVideoItem(-1, videoId, titleText, "", "", shortByLine, "", duration * 1000, thumbnailUrl));
            } catch (Exception e) {
                YoutubeLogger.error(TAG, "Can't parse video: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns 0 for null, for text that is not one to three colon-separated digit groups, and for
     * any group too large for an int.
     */
    static long parseDuration(String input) {
        long result = 0;
        if (input == null) {
            return result;
        }
        try {
            // matches() requires the whole string to fit, so "4:05 " with a trailing space or
            // "1:2:3:4" yields 0.
            Matcher m = Pattern.compile("\\d+(?::\\d+){0,2}").matcher(input);
            if (m.matches()) {
                int hours = 0;
                int minutes = 0;
                int seconds = 0;
                String[] parts = input.split(":");
                // One group is seconds, two are minutes:seconds and three are
                // hours:minutes:seconds.
                if (parts.length == 1) {
                    seconds = Integer.parseInt(parts[0]);
                } else if (parts.length == 2) {
                    minutes = Integer.parseInt(parts[0]);
                    seconds = Integer.parseInt(parts[1]);
                } else {
                    hours = Integer.parseInt(parts[0]);
                    minutes = Integer.parseInt(parts[1]);
                    seconds = Integer.parseInt(parts[2]);
                }

                // For "1:02:03": 1*3600 + 2*60 + 3 = 3723.
                result = hours * 60 * 60 + minutes * 60 + seconds;
            }
        } catch (NumberFormatException ignore) {
        }
        return result;
    }
}
