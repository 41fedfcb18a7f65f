// Local replacement of YouTube's pages and media hosts (not that site) for the YouTube plugin, which reads its
// pages through the setting "server_youtube". It answers from the folder it is given:
//   videos.tsv     id <TAB> title <TAB> channel <TAB> seconds <TAB> audio files, comma-separated (in the folder, one
//                  stream each; the type from the extension: .m4a audio/mp4, .mp3 audio/mpeg, .wav audio/wav,
//                  .webm audio/webm)
//   playlists.tsv  id <TAB> title <TAB> channel <TAB> video ids (comma-separated)
//   users.tsv      name <TAB> playlist ids of the user's library (comma-separated)
//   <id>.jpg       a video's thumbnail (optional)
// Pages carry their data the way the plugin reads them: var ytInitialData = {...}; and, on watch pages,
// var ytInitialPlayerResponse = {...}; whose streams point at /videoplayback here. A radio mix "RD<video id>" is
// that video followed by the others. Signing in (/signin, a user of users.tsv) sets the cookie SID=<name>.
// Views are the times /videoplayback served a video; "published" is its audio file's age.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class YoutubeServer extends LocalServer {

    private final Map<String, Integer> views = new HashMap<>();

    public YoutubeServer(File data) {
        super(data);
    }

    public static void main(String[] args) throws IOException {
        run(new YoutubeServer(new File(args[0])), args);
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        String user = signedInUser(exchange);
        if (path.equals("/")) {
            sendPage(exchange, home(user), null);
        } else if (path.equals("/signin")) {
            signIn(exchange);
        } else if (path.equals("/feed")) {
            sendPage(exchange, feed(user), null);
        } else if (path.equals("/feed/library")) {
            sendPage(exchange, library(user), null);
        } else if (path.equals("/results")) {
            sendPage(exchange, results(query.get("search_query"), query.get("sp")), null);
        } else if (path.equals("/playlist")) {
            List<String[]> videos = playlistVideos(query.get("list"));
            if (videos == null) {
                notFound(exchange);
                return;
            }
            sendPage(exchange, playlistPage(videos), null);
        } else if (path.equals("/watch")) {
            watch(exchange, query);
        } else if (path.equals("/videoplayback")) {
            // On YouTube an itag names a fixed stream format; here it is only the position of the
            // file in the video's comma-separated list, so 0 is the first file and a missing or
            // unparsable itag also gives 0.
            audio(exchange, query.get("id"), parse(query.get("itag")));
        } else if (path.startsWith("/vi/") && new File(data, path.split("/")[2] + ".jpg").isFile()) {
            send(exchange, 200, "image/jpeg", Files.readAllBytes(new File(data, path.split("/")[2] + ".jpg").toPath()));
        } else {
            notFound(exchange);
        }
    }

    // ---- data

    private List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        File file = new File(data, name);
        if (!file.isFile()) {
            return rows;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    private String[] row(String file, String id) throws IOException {
        for (String[] row : rows(file)) {
            if (row[0].equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static List<String> ids(String list) {
        List<String> ids = new ArrayList<>();
        for (String id : list.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    /** The videos of a playlist of playlists.tsv, or of the mix "RD<video id>"; null for neither. */
    private List<String[]> playlistVideos(String list) throws IOException {
        List<String[]> videos = new ArrayList<>();
        String[] playlist = list == null ? null : row("playlists.tsv", list);
        if (playlist != null) {
            for (String id : ids(playlist[3])) {
                String[] video = row("videos.tsv", id);
                if (video != null) {
                    videos.add(video);
                }
            }
        } else if (list != null && list.startsWith("RD") && row("videos.tsv", list.substring(2)) != null) {
            videos.add(row("videos.tsv", list.substring(2)));
            for (String[] video : rows("videos.tsv")) {
                if (!video[0].equals(list.substring(2))) {
                    videos.add(video);
                }
            }
        } else {
            return null;
        }
        return videos;
    }

    private String thumbnail(String id) {
        return address() + "/vi/" + id + "/default.jpg";
    }

    private static String mimeType(String file) {
        String ext = file.substring(file.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        switch (ext) {
            case "m4a":
            case "mp4":
                return "audio/mp4";
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/wav";
            case "webm":
                return "audio/webm";
            default:
                return "application/octet-stream";
        }
    }

    private static String length(String seconds) {
        int s = Integer.parseInt(seconds.trim());
        return s >= 3600 ? String.format(Locale.ENGLISH, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ENGLISH, "%d:%02d", s / 60, s % 60);
    }

    private String published(String[] video) {
        long minutes = (System.currentTimeMillis() - new File(data, ids(video[4]).get(0)).lastModified()) / 60000;
        return minutes < 60 ? minutes + " minutes ago" : minutes < 1440 ? minutes / 60 + " hours ago" : minutes / 1440 + " days ago";
    }

    private synchronized String viewCount(String id) {
        Integer count = views.get(id);
        return (count == null ? 0 : count) + " views";
    }

    // ---- pages

    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> text(String text) {
        return obj("simpleText", text);
    }

    private static Map<String, Object> runs(String text) {
        return obj("runs", Collections.singletonList(obj("text", text)));
    }

    private static Map<String, Object> thumbnails(String url) {
        return obj("thumbnails", Collections.singletonList(obj("url", url)));
    }

    private static Map<String, Object> responseContext(boolean loggedIn) {
        return obj("serviceTrackingParams", Arrays.asList(
                obj("service", "GUIDED_HELP", "params", Collections.singletonList(obj("key", "logged_in", "value", loggedIn ? "1" : "0"))),
                obj("service", "ECATCHER", "params", Arrays.asList(obj("key", "client.version", "value", "2.0"),
                        obj("key", "innertube.build.label", "value", "local"),
                        obj("key", "innertube.build.variants.checksum", "value", "0")))));
    }

    private static Map<String, Object> sections(List<?> contents) {
        return obj("sectionListRenderer", obj("contents", contents));
    }

    private static Map<String, Object> browse(Object content) {
        return obj("twoColumnBrowseResultsRenderer", obj("tabs",
                Collections.singletonList(obj("tabRenderer", obj("content", content)))));
    }

    private Map<String, Object> home(String user) {
        Map<String, Object> signIn = obj("buttonRenderer", obj("navigationEndpoint", obj("commandMetadata",
                obj("webCommandMetadata", obj("url", address() + "/signin")))));
        return obj("responseContext", responseContext(user != null),
                "topbar", obj("desktopTopbarRenderer", obj("topbarButtons", Collections.singletonList(signIn))));
    }

    private Map<String, Object> feed(String user) {
        Map<String, Object> page = obj("responseContext", responseContext(user != null));
        if (user != null) {
            page.put("metadata", obj("channelMetadataRenderer", obj("title", user)));
        }
        return page;
    }

    private Map<String, Object> library(String user) throws IOException {
        List<Object> items = new ArrayList<>();
        String[] row = user == null ? null : row("users.tsv", user);
        for (String id : row == null ? Collections.<String>emptyList() : ids(row[1])) {
            List<String[]> videos = playlistVideos(id);
            if (videos == null || videos.isEmpty()) {
                continue;
            }
            String[] playlist = row("playlists.tsv", id);
            String firstVideo = videos.get(0)[0];
            items.add(obj(id.startsWith("RD") ? "gridRadioRenderer" : "gridPlaylistRenderer", obj("playlistId", id,
                    "title", text(playlist != null ? playlist[1] : "Mix"),
                    "thumbnail", thumbnails(thumbnail(firstVideo)),
                    "videoCountShortText", text(Integer.toString(videos.size())),
                    "navigationEndpoint", obj("watchEndpoint", obj("videoId", firstVideo)))));
        }
        Map<String, Object> shelf = obj("itemSectionRenderer", obj("contents", Collections.singletonList(
                obj("shelfRenderer", obj("content", obj("gridRenderer", obj("items", items)))))));
        return obj("responseContext", responseContext(user != null),
                "contents", browse(sections(Collections.singletonList(shelf))));
    }

    /** sp is the filter of the site's search: protobuf {2: {2: type}}, type 1 videos, 3 playlists. */
    private Map<String, Object> results(String searchQuery, String sp) throws IOException {
        int type = 0;
        if (sp != null) {
            byte[] filter = Base64.getDecoder().decode(URLDecoder.decode(sp, "UTF-8"));
            type = filter.length == 4 ? filter[3] : 0;
        }
        String[] words = (searchQuery == null ? "" : searchQuery).toLowerCase(Locale.ENGLISH).split("\\s+");
        List<Object> contents = new ArrayList<>();
        if (type != 3) {
            for (String[] video : rows("videos.tsv")) {
                if (matches(words, video[1] + " " + video[2])) {
                    contents.add(obj("videoRenderer", obj("videoId", video[0], "title", runs(video[1]),
                            "publishedTimeText", text(published(video)), "shortViewCountText", text(viewCount(video[0])),
                            "longBylineText", runs(video[2]), "lengthText", text(length(video[3])),
                            "thumbnail", thumbnails(thumbnail(video[0])))));
                }
            }
        }
        if (type != 1) {
            for (String[] playlist : rows("playlists.tsv")) {
                List<String> videos = ids(playlist[3]);
                if (matches(words, playlist[1] + " " + playlist[2]) && !videos.isEmpty()) {
                    contents.add(obj("playlistRenderer", obj("playlistId", playlist[0], "title", text(playlist[1]),
                            "videoCount", videos.size(), "thumbnails",
                            Collections.singletonList(thumbnails(thumbnail(videos.get(0)))))));
                }
            }
        }
        Map<String, Object> section = obj("itemSectionRenderer", obj("contents", contents));
        return obj("responseContext", responseContext(false), "contents", obj("twoColumnSearchResultsRenderer",
                obj("primaryContents", sections(Collections.singletonList(section)))));
    }

    private static boolean matches(String[] words, String text) {
        String lower = text.toLowerCase(Locale.ENGLISH);
        for (String word : words) {
            if (!lower.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * All of a playlist's videos go into this one page with no continuation, whereas YouTube sends
     * long playlists in parts and fetches the rest through continuation requests.
     */
    private Map<String, Object> playlistPage(List<String[]> videos) {
        List<Object> contents = new ArrayList<>();
        for (String[] video : videos) {
            contents.add(obj("playlistVideoRenderer", obj("videoId", video[0], "title", runs(video[1]),
                    "thumbnail", thumbnails(thumbnail(video[0])), "shortBylineText", runs(video[2]),
                    "lengthSeconds", video[3].trim())));
        }
        Map<String, Object> list = obj("itemSectionRenderer", obj("contents", Collections.singletonList(
                obj("playlistVideoListRenderer", obj("contents", contents)))));
        return obj("responseContext", responseContext(false), "contents", browse(sections(Collections.singletonList(list))));
    }

    /** The watch page of v: the list's panel from index on (when a list is named) and the video's streams. */
    private void watch(HttpExchange exchange, Map<String, String> query) throws IOException {
        String[] video = query.get("v") == null ? null : row("videos.tsv", query.get("v"));
        Map<String, Object> initialData = obj("responseContext", responseContext(false));
        List<String[]> list = playlistVideos(query.get("list"));
        if (list != null) {
            int from = Math.max(0, Math.min(list.size(), parse(query.get("index")) - 1));
            List<Object> panel = new ArrayList<>();
            for (String[] item : list.subList(from, list.size())) {
                panel.add(obj("playlistPanelVideoRenderer", obj("videoId", item[0], "title", text(item[1]),
                        "thumbnail", thumbnails(thumbnail(item[0])), "shortBylineText", runs(item[2]),
                        "lengthText", text(length(item[3])))));
            }
            initialData.put("contents", obj("twoColumnWatchNextResults",
                    obj("playlist", obj("playlist", obj("contents", panel)))));
        }
        if ("1".equals(query.get("pbj"))) {
            send(exchange, "application/json", json(Arrays.asList(obj("page", "watch"), obj("response", initialData))));
            return;
        }
        Map<String, Object> player;
        if (video == null) {
            player = obj("playabilityStatus", obj("status", "ERROR", "reason", "Video unavailable"));
        } else {
            List<Object> formats = new ArrayList<>();
            List<String> files = ids(video[4]);
            for (int i = 0; i < files.size(); i++) {
                File audio = new File(data, files.get(i));
                long bitrate = audio.length() * 8 / Math.max(1, Integer.parseInt(video[3].trim()));
                // Stream URLs carry just the video id and the file's index, with no signature or
                // expiry, unlike YouTube's player responses, whose stream URLs carry such
                // parameters or a signatureCipher that has to be deciphered first.
                formats.add(obj("url", address() + "/videoplayback?id=" + video[0] + "&itag=" + i,
                        "mimeType", mimeType(files.get(i)), "averageBitrate", bitrate,
                        "contentLength", Long.toString(audio.length())));
            }
            // Only adaptiveFormats is filled; YouTube's player response also lists combined
            // audio-and-video streams under formats.
            player = obj("playabilityStatus", obj("status", "OK"),
                    "videoDetails", obj("videoId", video[0], "title", video[1], "lengthSeconds", video[3].trim()),
                    "streamingData", obj("adaptiveFormats", formats));
        }
        sendPage(exchange, initialData, player);
    }

    private static int parse(String number) {
        try {
            return number == null ? 0 : Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The itag-th audio file of a video (the first without one). */
    private void audio(HttpExchange exchange, String id, int itag) throws IOException {
        String[] video = id == null ? null : row("videos.tsv", id);
        List<String> files = video == null ? Collections.<String>emptyList() : ids(video[4]);
        File file = itag < files.size() ? new File(data, files.get(itag)) : null;
        if (file == null || !file.isFile()) {
            notFound(exchange);
            return;
        }
        synchronized (this) {
            views.put(id, views.containsKey(id) ? views.get(id) + 1 : 1);
        }
        exchange.getResponseHeaders().set("Content-Type", mimeType(file.getName()));
        // The whole file is always sent with status 200, and any Range header or range parameter
        // is ignored, whereas YouTube's media hosts serve partial ranges of a stream.
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    // ---- signing in

    private String signedInUser(HttpExchange exchange) throws IOException {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            if (cookie.startsWith("SID=") && row("users.tsv", cookie.substring(4)) != null) {
                return cookie.substring(4);
            }
        }
        return null;
    }

    /** GET: the form; POST name=<user of users.tsv>: the session cookie and back to the home page. */
    private void signIn(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            String form = new String(body(exchange), StandardCharsets.UTF_8);
            String name = form.startsWith("name=") ? URLDecoder.decode(form.substring(5), "UTF-8") : "";
            if (row("users.tsv", name) != null) {
                // Any name listed in users.tsv signs in, with no password, and the cookie holds
                // that name itself; YouTube's SID cookie comes from a Google account sign-in.
                exchange.getResponseHeaders().add("Set-Cookie", "SID=" + name + "; Path=/");
                exchange.getResponseHeaders().set("Location", address() + "/");
                send(exchange, 303, "text/plain", new byte[0]);
                return;
            }
        }
        send(exchange, "text/html", "<html><body><form method=\"post\" action=\"/signin\">"
                + "<input name=\"name\"><button type=\"submit\">Sign in</button></form></body></html>");
    }

    // ---- output

    private static void sendPage(HttpExchange exchange, Map<String, Object> initialData, Map<String, Object> player)
            throws IOException {
        StringBuilder html = new StringBuilder("<html><head><script>var ytInitialData = ")
                .append(json(initialData)).append(";</script>");
        if (player != null) {
            html.append("<script>var ytInitialPlayerResponse = ").append(json(player)).append(";</script>");
        }
        send(exchange, "text/html; charset=utf-8", html.append("</head><body></body></html>").toString());
    }

    /** JSON of maps, lists, strings and numbers; ';', '<' and '>' are escaped so a page's script ends where it should. */
    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            out.append('[');
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        out.append('"');
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c == ';' || c == '<' || c == '>') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
