// Local replacement for the cover-art web services the cover search calls (not those services): Last.fm's
// album.getinfo and track.getinfo (JSON), the MusicBrainz release and recording searches (XML) and the Cover Art
// Archive's release listing (JSON), answered from a catalogue of albums and their cover images. The app reaches it
// through the settings "server_lastfm", "server_musicbrainz" and "server_coverartarchive" (ServerSettings).
//
// Data folder: albums.tsv, one album a line (lines starting with # are skipped), tab-separated:
//   artist, album, year, cover image file (relative to the folder; empty when the album has no cover), track titles...
// The image files are served under /covers/<file>; the answers name them with this server's own address.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class CoverSearchServer extends LocalServer {

    private static final String[] SIZES = {"small", "medium", "large", "extralarge", "mega"};

    public CoverSearchServer(File data) {
        super(data);
    }

    public static void main(String[] args) throws IOException {
        run(new CoverSearchServer(new File(args[0])), args);
    }

    private static final class Album {
        String artist;
        String title;
        String year;
        String cover;
        List<String> tracks;

        String mbid() {
            return UUID.nameUUIDFromBytes((artist + "/" + title).getBytes(StandardCharsets.UTF_8)).toString();
        }
    }

    private List<Album> albums() throws IOException {
        List<Album> albums = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, "albums.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cols = line.split("\t", -1);
            Album album = new Album();
            album.artist = cols[0];
            album.title = cols[1];
            album.year = cols.length > 2 ? cols[2] : "";
            album.cover = cols.length > 3 ? cols[3] : "";
            album.tracks = cols.length > 4 ? Arrays.asList(cols).subList(4, cols.length) : new ArrayList<String>();
            albums.add(album);
        }
        return albums;
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Map<String, String> query = query(exchange);
        if (path.startsWith("/covers/")) {
            File file = new File(data, path.substring("/covers/".length()));
            if (!file.isFile() || !file.getCanonicalPath().startsWith(data.getCanonicalPath())) {
                notFound(exchange);
                return;
            }
            String type = file.getName().toLowerCase(Locale.US).endsWith(".png") ? "image/png" : "image/jpeg";
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } else if (path.equals("/2.0/") || path.equals("/2.0")) {
            lastFm(exchange, base, query);
        } else if (path.startsWith("/ws/2/release")) {
            String q = query.get("query");
            String artist = field(q, "artist:", " title:");
            String title = field(q, "title:", null);
            StringBuilder releases = new StringBuilder();
            int count = 0;
            for (Album album : albums()) {
                if (contains(album.artist, artist) && contains(album.title, title)) {
                    releases.append(release(album));
                    count++;
                }
            }
            sendXml(exchange, "<release-list count=\"" + count + "\" offset=\"0\">" + releases + "</release-list>");
        } else if (path.startsWith("/ws/2/recording")) {
            String q = query.get("query");
            int open = q.indexOf('"');
            int close = q.indexOf('"', open + 1);
            String track = open >= 0 && close > open ? q.substring(open + 1, close) : "";
            String artist = field(q, "artist:", null);
            StringBuilder recordings = new StringBuilder();
            int count = 0;
            for (Album album : albums()) {
                for (String t : album.tracks) {
                    if (contains(album.artist, artist) && t.equalsIgnoreCase(track)) {
                        String id = UUID.nameUUIDFromBytes((album.mbid() + "/" + t).getBytes(StandardCharsets.UTF_8)).toString();
                        recordings.append("<recording id=\"").append(id).append("\" ns2:score=\"100\"><title>")
                                .append(xml(t)).append("</title>").append(artistCredit(album))
                                .append("<release-list>").append(release(album)).append("</release-list></recording>");
                        count++;
                    }
                }
            }
            sendXml(exchange, "<recording-list count=\"" + count + "\" offset=\"0\">" + recordings + "</recording-list>");
        } else if (path.startsWith("/release/")) {
            String mbid = path.substring("/release/".length());
            for (Album album : albums()) {
                if (album.mbid().equals(mbid) && !album.cover.isEmpty()) {
                    String image = base + "/covers/" + album.cover;
                    send(exchange, "application/json", "{\"images\":[{\"approved\":true,\"back\":false,\"comment\":\"\","
                            + "\"front\":true,\"id\":1,\"image\":\"" + json(image) + "\",\"thumbnails\":{\"250\":\""
                            + json(image) + "\",\"500\":\"" + json(image) + "\",\"large\":\"" + json(image)
                            + "\",\"small\":\"" + json(image) + "\"},\"types\":[\"Front\"]}],\"release\":\""
                            + json(base + "/release/" + mbid) + "\"}");
                    return;
                }
            }
            notFound(exchange);
        } else {
            notFound(exchange);
        }
    }

    private void lastFm(HttpExchange exchange, String base, Map<String, String> query) throws IOException {
        String method = query.get("method");
        String artist = query.get("artist");
        for (Album album : albums()) {
            if (!album.artist.equalsIgnoreCase(artist)) {
                continue;
            }
            if ("album.getinfo".equals(method) && album.title.equalsIgnoreCase(query.get("album"))) {
                send(exchange, "application/json", "{\"album\":{\"name\":\"" + json(album.title) + "\",\"artist\":\""
                        + json(album.artist) + "\",\"mbid\":\"" + album.mbid() + "\",\"url\":\"\",\"image\":"
                        + images(base, album) + ",\"listeners\":\"0\",\"playcount\":\"0\"}}");
                return;
            }
            if ("track.getinfo".equals(method)) {
                for (String t : album.tracks) {
                    if (t.equalsIgnoreCase(query.get("track"))) {
                        send(exchange, "application/json", "{\"track\":{\"name\":\"" + json(t) + "\",\"url\":\"\","
                                + "\"duration\":\"0\",\"artist\":{\"name\":\"" + json(album.artist) + "\",\"url\":\"\"},"
                                + "\"album\":{\"artist\":\"" + json(album.artist) + "\",\"title\":\"" + json(album.title)
                                + "\",\"mbid\":\"" + album.mbid() + "\",\"url\":\"\",\"image\":" + images(base, album)
                                + "}}}");
                        return;
                    }
                }
            }
        }
        boolean isTrack = "track.getinfo".equals(method);
        send(exchange, "application/json", "{\"error\":6,\"message\":\"" + (isTrack ? "Track" : "Album")
                + " not found\",\"links\":[]}");
    }

    private static String images(String base, Album album) {
        StringBuilder sb = new StringBuilder("[");
        for (String size : SIZES) {
            String url = album.cover.isEmpty() ? "" : base + "/covers/" + album.cover + "?size=" + size;
            sb.append(sb.length() > 1 ? "," : "").append("{\"#text\":\"").append(json(url)).append("\",\"size\":\"")
                    .append(size).append("\"}");
        }
        return sb.append("]").toString();
    }

    private static String release(Album album) {
        return "<release id=\"" + album.mbid() + "\" ns2:score=\"100\"><title>" + xml(album.title)
                + "</title><status>Official</status>" + artistCredit(album) + "<date>" + xml(album.year)
                + "</date><release-event-list><release-event><date>" + xml(album.year)
                + "</date></release-event></release-event-list></release>";
    }

    private static String artistCredit(Album album) {
        return "<artist-credit><name-credit><artist><name>" + xml(album.artist)
                + "</name></artist></name-credit></artist-credit>";
    }

    private static void sendXml(HttpExchange exchange, String list) throws IOException {
        send(exchange, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<metadata xmlns=\"http://musicbrainz.org/ns/mmd-2.0#\" xmlns:ns2=\"http://musicbrainz.org/ns/ext#-2.0\">"
                + list + "</metadata>");
    }

    /** The value after name in a search query, up to the next field (or the end). */
    private static String field(String query, String name, String next) {
        if (query == null) {
            return "";
        }
        int start = query.indexOf(name);
        if (start < 0) {
            return "";
        }
        start += name.length();
        int end = next == null ? -1 : query.indexOf(next, start);
        return query.substring(start, end < 0 ? query.length() : end).trim();
    }

    private static boolean contains(String value, String term) {
        return !term.isEmpty() && value.toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT));
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
