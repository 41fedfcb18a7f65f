// Local replacement for the Spotify Web API (api.spotify.com/v1) and for the sign-in and audio the Spotify plugin's
// engine stand-in (plugin.spotify.playback.MediaCacheManager) fetches (not those services): it answers from the
// library it is given, <data>/library.json, and serves <data>/audio/<track id>.<ext> as each track's audio:
//   {"users": [{"id", "password", "display_name", "country", "product" ("premium" or other),
//               "saved_tracks": [track ids], "playlists": [playlist ids], "shows": [show ids]}],
//    "artists": [{"id", "name"}],
//    "albums": [{"id", "name", "artists": [artist ids], "release_date", "genres": [..], "images": [{"url"}],
//                "tracks": [track ids, in order]}],
//    "tracks": [{"id", "name", "duration_ms"}],
//    "playlists": [{"id", "name", "owner": user id, "description", "images", "tracks": [track ids]}],
//    "categories": [{"id", "name", "icons", "playlists": [playlist ids]}],
//    "new_releases": [album ids],
//    "shows": [{"id", "name", "images", "episodes": [{"id", "name", "description", "release_date", "duration_ms"}]}]}
// Image addresses starting with "/" are on this server: /images/<name> serves <data>/images/<name>.
// Sign-in: POST /login {"username", "password" or "credentials"} gives the account's id, country and product, a
// reusable credentials string and a web token; POST /token {"username", "credentials"} a new web token. Requests to
// /v1 and /audio need "Authorization: Bearer <web token>". Changes (saved tracks, playlists) live in memory.
// Start: java -cp target/classes:<gson jar> server.SpotifyServer <data folder> [port]; the plugin's base address is
// the setting "server_spotify_api".
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SpotifyServer extends LocalServer {

    private static final int TOKEN_SECONDS = 3600;

    private final JsonObject library;
    private final Map<String, String> credentials = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
    private final Map<String, Integer> snapshots = new ConcurrentHashMap<>();
    private int created;
    /** http://host:port of the request being answered: image addresses in the library that start with "/" are on it. */
    private String base;

    public SpotifyServer(File data) throws IOException {
        super(data);
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(data, "library.json")), StandardCharsets.UTF_8)) {
            library = new JsonParser().parse(reader).getAsJsonObject();
        }
        String[][] lists = {{"users", "saved_tracks", "playlists", "shows"}, {"albums", "artists", "genres", "tracks"},
                {"playlists", "tracks"}, {"categories", "playlists"}, {"shows", "episodes"}, {"artists"}, {"tracks"}, {"new_releases"}};
        for (String[] list : lists) {
            if (!library.has(list[0])) {
                library.add(list[0], new JsonArray());
            }
            for (int i = 1; i < list.length; i++) {
                for (JsonElement item : library.getAsJsonArray(list[0])) {
                    if (!item.getAsJsonObject().has(list[i])) {
                        item.getAsJsonObject().add(list[i], new JsonArray());
                    }
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        run(new SpotifyServer(new File(args[0])), args);
    }

    @Override
    protected synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.startsWith("/images/")) {
            File image = new File(new File(data, "images"), path.substring("/images/".length()));
            if (image.isFile() && image.getParentFile().equals(new File(data, "images"))) {
                send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
            } else {
                notFound(exchange);
            }
            return;
        }
        if (path.equals("/login") && method.equals("POST")) {
            login(exchange, json(exchange));
            return;
        }
        if (path.equals("/token") && method.equals("POST")) {
            JsonObject request = json(exchange);
            String user = credentials.get(text(request, "credentials"));
            if (user == null || !user.equalsIgnoreCase(text(request, "username"))) {
                error(exchange, 403, "invalid credentials");
                return;
            }
            send(exchange, "application/json", session(user, false).toString());
            return;
        }
        JsonObject user = authorized(exchange);
        if (user == null) {
            error(exchange, 401, "invalid access token");
            return;
        }
        if (path.startsWith("/audio/")) {
            audio(exchange, path.substring("/audio/".length()));
        } else if (path.startsWith("/v1/")) {
            JsonElement answer = api(exchange, user, method, Arrays.asList(path.substring(4).split("/")));
            if (answer == null) {
                notFound(exchange);
            } else {
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } else {
            notFound(exchange);
        }
    }

    private void login(HttpExchange exchange, JsonObject request) throws IOException {
        JsonObject user = find("users", text(request, "username"));
        boolean known = user != null && (text(request, "password") != null
                ? text(request, "password").equals(text(user, "password"))
                : text(user, "id").equals(credentials.get(String.valueOf(text(request, "credentials")))));
        if (!known) {
            error(exchange, 403, "bad credentials");
            return;
        }
        send(exchange, "application/json", session(text(user, "id"), true).toString());
    }

    private JsonObject session(String userId, boolean withAccount) {
        JsonObject user = find("users", userId);
        JsonObject answer = new JsonObject();
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        tokenExpiry.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
        answer.addProperty("access_token", token);
        answer.addProperty("expires_in", TOKEN_SECONDS);
        if (withAccount) {
            String secret = UUID.randomUUID().toString();
            credentials.put(secret, userId);
            answer.addProperty("username", userId);
            answer.addProperty("credentials", secret);
            answer.addProperty("country", text(user, "country"));
            answer.addProperty("product", text(user, "product"));
        }
        return answer;
    }

    private JsonObject authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        String token = header.substring("Bearer ".length());
        Long expiry = tokenExpiry.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return null;
        }
        return find("users", tokens.get(token));
    }

    private void audio(HttpExchange exchange, String trackId) throws IOException {
        JsonObject track = find("tracks", trackId);
        File[] files = new File(data, "audio").listFiles();
        if (track != null && files != null) {
            for (File file : files) {
                if (file.getName().startsWith(trackId + ".")) {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    long duration = track.get("duration_ms").getAsLong();
                    exchange.getResponseHeaders().set("Audio-Bitrate", Long.toString(bytes.length * 8000L / Math.max(1, duration)));
                    send(exchange, 200, "application/octet-stream", bytes);
                    return;
                }
            }
        }
        notFound(exchange);
    }

    /** The answer to a /v1 request (path split after "/v1/"), or null when there is nothing there. */
    private JsonElement api(HttpExchange exchange, JsonObject user, String method, List<String> path) throws IOException {
        Map<String, String> query = query(exchange);
        String first = path.get(0);
        String id = path.size() > 1 ? path.get(1) : null;
        String sub = path.size() > 2 ? path.get(2) : null;
        if (first.equals("me")) {
            if (id == null) {
                return me(user);
            }
            JsonArray list = user.getAsJsonArray(id.equals("tracks") ? "saved_tracks" : id);
            if (id.equals("tracks") && !method.equals("GET")) {
                for (String track : query.get("ids").split(",")) {
                    list.remove(new Gson().toJsonTree(track));
                    if (method.equals("PUT") && find("tracks", track) != null) {
                        list.add(track);
                    }
                }
                return new JsonObject();
            }
            if (id.equals("playlists") && method.equals("POST")) {
                return createPlaylist(user, text(json(exchange), "name"));
            }
            JsonArray items = new JsonArray();
            for (JsonElement item : list) {
                String key = item.getAsString();
                if (id.equals("playlists")) {
                    items.add(playlistSimple(key));
                } else {
                    JsonObject saved = new JsonObject();
                    // Every saved item carries one fixed timestamp, unlike the Web API, which
                    // gives the moment each track or show was saved to the library.
                    saved.addProperty("added_at", "2020-01-01T00:00:00Z");
                    saved.add(id.equals("tracks") ? "track" : "show", id.equals("tracks") ? track(key) : show(key));
                    items.add(saved);
                }
            }
            return page(exchange, items);
        }
        if (first.equals("playlists") && find("playlists", id) != null) {
            JsonObject playlist = find("playlists", id);
            if (sub == null) {
                if (method.equals("PUT")) {
                    playlist.addProperty("name", text(json(exchange), "name"));
                    changed(id);
                    return new JsonObject();
                }
                JsonObject full = playlistSimple(id);
                full.addProperty("description", text(playlist, "description"));
                full.add("tracks", page(exchange, playlistTracks(playlist)));
                return full;
            }
            if (sub.equals("followers")) {
                JsonArray own = user.getAsJsonArray("playlists");
                own.remove(new Gson().toJsonTree(id));
                if (method.equals("PUT")) {
                    own.add(id);
                }
                return new JsonObject();
            }
            if (sub.equals("tracks")) {
                JsonArray tracks = playlist.getAsJsonArray("tracks");
                if (method.equals("POST")) {
                    for (JsonElement uri : json(exchange).getAsJsonArray("uris")) {
                        tracks.add(uri.getAsString().substring(uri.getAsString().lastIndexOf(':') + 1));
                    }
                    return snapshot(id);
                }
                if (method.equals("DELETE")) {
                    for (JsonElement remove : json(exchange).getAsJsonArray("tracks")) {
                        String uri = text(remove.getAsJsonObject(), "uri");
                        String track = uri.substring(uri.lastIndexOf(':') + 1);
                        JsonArray positions = remove.getAsJsonObject().getAsJsonArray("positions");
                        for (int i = tracks.size() - 1; i >= 0; i--) {
                            if (tracks.get(i).getAsString().equals(track) && (positions == null || positions.contains(new Gson().toJsonTree(i)))) {
                                tracks.remove(i);
                            }
                        }
                    }
                    return snapshot(id);
                }
                return page(exchange, playlistTracks(playlist));
            }
            return null;
        }
        if (first.equals("browse") && "categories".equals(id)) {
            if (sub == null) {
                JsonArray items = new JsonArray();
                for (JsonElement category : library.getAsJsonArray("categories")) {
                    JsonObject item = new JsonObject();
                    item.add("id", category.getAsJsonObject().get("id"));
                    item.add("name", category.getAsJsonObject().get("name"));
                    item.add("icons", images(category.getAsJsonObject().getAsJsonArray("icons")));
                    items.add(item);
                }
                return wrap("categories", page(exchange, items));
            }
            JsonObject category = find("categories", sub);
            return category == null ? null : wrap("playlists", page(exchange, map(category.getAsJsonArray("playlists"), "playlist")));
        }
        if (first.equals("browse") && "new-releases".equals(id)) {
            return wrap("albums", page(exchange, map(library.getAsJsonArray("new_releases"), "albumSimple")));
        }
        if (first.equals("shows") && "episodes".equals(sub) && find("shows", id) != null) {
            JsonArray items = new JsonArray();
            for (JsonElement episode : find("shows", id).getAsJsonArray("episodes")) {
                items.add(episode(episode.getAsJsonObject()));
            }
            return page(exchange, items);
        }
        if (first.equals("tracks") && id == null) {
            return wrap("tracks", map(ids(query), "track"));
        }
        if (first.equals("albums")) {
            if (id == null) {
                return wrap("albums", map(ids(query), "album"));
            }
            // Every path below an album id, including /albums/{id} itself, answers with a page of
            // that album's simplified tracks. The Web API gives the full album object for
            // /albums/{id} and gives this page only for /albums/{id}/tracks.
            return find("albums", id) == null ? null : page(exchange, map(find("albums", id).getAsJsonArray("tracks"), "trackSimple"));
        }
        if (first.equals("artists") && "albums".equals(sub) && find("artists", id) != null) {
            JsonArray items = new JsonArray();
            for (JsonElement album : library.getAsJsonArray("albums")) {
                if (album.getAsJsonObject().getAsJsonArray("artists").contains(new Gson().toJsonTree(id))) {
                    items.add(albumSimple(text(album.getAsJsonObject(), "id")));
                }
            }
            return page(exchange, items);
        }
        if (first.equals("recommendations")) {
            if ("available-genre-seeds".equals(id)) {
                JsonArray genres = new JsonArray();
                for (JsonElement album : library.getAsJsonArray("albums")) {
                    for (JsonElement genre : album.getAsJsonObject().getAsJsonArray("genres")) {
                        if (!genres.contains(genre)) {
                            genres.add(genre);
                        }
                    }
                }
                return wrap("genres", genres);
            }
            // Recommendations here read only seed_genres, matched as one whole string against each
            // album's genres, so several comma-separated genres find nothing. The Web API combines
            // up to five artist, track and genre seeds, and returns a seeds list beside the
            // tracks.
            JsonArray tracks = new JsonArray();
            int limit = Integer.parseInt(query.containsKey("limit") ? query.get("limit") : "20");
            for (JsonElement album : library.getAsJsonArray("albums")) {
                if (album.getAsJsonObject().getAsJsonArray("genres").contains(new Gson().toJsonTree(query.get("seed_genres")))) {
                    for (JsonElement track : album.getAsJsonObject().getAsJsonArray("tracks")) {
                        if (tracks.size() < limit) {
                            tracks.add(trackSimple(track.getAsString()));
                        }
                    }
                }
            }
            return wrap("tracks", tracks);
        }
        if (first.equals("search")) {
            return search(exchange, query);
        }
        return null;
    }

    /**
     * Search keeps a result when its name contains the query text, ignoring case, after one
     * trailing "*" is dropped. The Web API parses the query, including field filters such as
     * artist: or year:, and matches on more than the name.
     */
    private JsonObject search(HttpExchange exchange, Map<String, String> query) {
        String text = query.get("q");
        if (text.endsWith("*")) {
            text = text.substring(0, text.length() - 1);
        }
        text = text.toLowerCase(Locale.ROOT);
        JsonObject result = new JsonObject();
        for (String type : query.get("type").split(",")) {
            String list = type + "s";
            JsonArray items = new JsonArray();
            if (library.has(list)) {
                for (JsonElement element : library.getAsJsonArray(list)) {
                    JsonObject item = element.getAsJsonObject();
                    if (text(item, "name").toLowerCase(Locale.ROOT).contains(text)) {
                        String id = text(item, "id");
                        items.add(type.equals("track") ? track(id) : type.equals("album") ? albumSimple(id)
                                : type.equals("artist") ? artistSimple(id) : playlistSimple(id));
                    }
                }
            }
            result.add(list, page(exchange, items));
        }
        return result;
    }

    // The Web API's objects

    private JsonObject me(JsonObject user) {
        JsonObject me = new JsonObject();
        String id = text(user, "id");
        me.addProperty("id", id);
        me.addProperty("display_name", text(user, "display_name"));
        me.addProperty("country", text(user, "country"));
        me.addProperty("product", text(user, "product"));
        me.addProperty("type", "user");
        me.addProperty("uri", "spotify:user:" + id);
        return me;
    }

    private JsonObject artistSimple(String id) {
        JsonObject artist = new JsonObject();
        artist.addProperty("id", id);
        artist.addProperty("name", text(find("artists", id), "name"));
        artist.addProperty("type", "artist");
        artist.addProperty("uri", "spotify:artist:" + id);
        return artist;
    }

    private JsonObject albumSimple(String id) {
        JsonObject source = find("albums", id);
        JsonObject album = new JsonObject();
        album.addProperty("id", id);
        album.addProperty("name", text(source, "name"));
        // album_type is always "album", where the Web API also gives "single" and "compilation".
        album.addProperty("album_type", "album");
        album.addProperty("release_date", text(source, "release_date"));
        album.addProperty("uri", "spotify:album:" + id);
        album.add("images", images(source.getAsJsonArray("images")));
        album.add("artists", map(source.getAsJsonArray("artists"), "artistSimple"));
        return album;
    }

    private JsonElement album(String id) {
        JsonObject source = find("albums", id);
        if (source == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject album = albumSimple(id);
        album.add("genres", source.getAsJsonArray("genres"));
        // popularity is always 0, where the Web API gives a value from 0 to 100 drawn from
        // listening.
        album.addProperty("popularity", 0);
        album.add("tracks", page(null, map(source.getAsJsonArray("tracks"), "trackSimple")));
        return album;
    }

    private JsonObject trackSimple(String id) {
        JsonObject source = find("tracks", id);
        JsonObject track = new JsonObject();
        track.addProperty("id", id);
        track.addProperty("name", text(source, "name"));
        track.addProperty("uri", "spotify:track:" + id);
        track.add("duration_ms", source.get("duration_ms"));
        // disc_number is always 1, where the Web API numbers the discs of multi-disc albums.
        track.addProperty("disc_number", 1);
        JsonObject album = albumOf(id);
        track.addProperty("track_number", album == null ? 0 : indexOf(album.getAsJsonArray("tracks"), id) + 1);
        track.add("artists", album == null ? new JsonArray() : map(album.getAsJsonArray("artists"), "artistSimple"));
        return track;
    }

    private JsonElement track(String id) {
        if (find("tracks", id) == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject track = trackSimple(id);
        JsonObject album = albumOf(id);
        track.add("album", album == null ? JsonNull.INSTANCE : albumSimple(text(album, "id")));
        track.addProperty("popularity", 0);
        // external_ids is always empty, where the Web API gives codes such as isrc for tracks.
        track.add("external_ids", new JsonObject());
        return track;
    }

    private JsonObject playlistSimple(String id) {
        JsonObject source = find("playlists", id);
        String owner = text(source, "owner");
        JsonObject playlist = new JsonObject();
        playlist.addProperty("id", id);
        playlist.addProperty("name", text(source, "name"));
        playlist.addProperty("uri", "spotify:user:" + owner + ":playlist:" + id);
        playlist.addProperty("snapshot_id", id + "-" + snapshots.getOrDefault(id, 0));
        // collaborative is always false here, even though the Web API reports true for
        // collaborative playlists.
        playlist.addProperty("collaborative", false);
        playlist.add("owner", me(find("users", owner)));
        playlist.add("images", images(source.getAsJsonArray("images")));
        JsonObject tracks = new JsonObject();
        tracks.addProperty("total", source.getAsJsonArray("tracks").size());
        playlist.add("tracks", tracks);
        return playlist;
    }

    private JsonArray playlistTracks(JsonObject playlist) {
        JsonArray items = new JsonArray();
        for (JsonElement id : playlist.getAsJsonArray("tracks")) {
            JsonObject item = new JsonObject();
            // Playlist items carry the same fixed timestamp, where the Web API gives when each
            // track was added, together with an added_by user.
            item.addProperty("added_at", "2020-01-01T00:00:00Z");
            item.add("track", track(id.getAsString()));
            items.add(item);
        }
        return items;
    }

    private JsonObject createPlaylist(JsonObject user, String name) {
        String id = "new" + (++created);
        JsonObject playlist = new JsonObject();
        playlist.addProperty("id", id);
        playlist.addProperty("name", name);
        playlist.addProperty("owner", text(user, "id"));
        playlist.add("tracks", new JsonArray());
        library.getAsJsonArray("playlists").add(playlist);
        user.getAsJsonArray("playlists").add(id);
        JsonObject full = playlistSimple(id);
        full.add("tracks", page(null, new JsonArray()));
        return full;
    }

    private JsonObject show(String id) {
        JsonObject source = find("shows", id);
        JsonObject show = new JsonObject();
        show.addProperty("id", id);
        show.addProperty("name", text(source, "name"));
        show.add("images", images(source.getAsJsonArray("images")));
        return show;
    }

    private JsonObject episode(JsonObject source) {
        JsonObject episode = new JsonObject();
        episode.add("images", images(source.getAsJsonArray("images")));
        for (String key : new String[]{"id", "name", "description", "release_date", "duration_ms"}) {
            if (source.has(key)) {
                episode.add(key, source.get(key));
            }
        }
        episode.addProperty("uri", "spotify:episode:" + text(source, "id"));
        return episode;
    }

    private JsonObject snapshot(String playlistId) {
        changed(playlistId);
        return wrap("snapshot_id", new Gson().toJsonTree(playlistId + "-" + snapshots.get(playlistId)));
    }

    private void changed(String playlistId) {
        snapshots.put(playlistId, snapshots.getOrDefault(playlistId, 0) + 1);
    }

    /** One page of items as the request's limit and offset ask (20 and 0 when not given). */
    private static JsonObject page(HttpExchange exchange, JsonArray all) {
        Map<String, String> query = exchange == null ? null : query(exchange);
        // Any limit is accepted and sliced as given. The Web API caps limit on most paged
        // endpoints (50 on many) and answers a larger value with status 400.
        int limit = query != null && query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 20;
        int offset = query != null && query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        JsonArray items = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) {
            items.add(all.get(i));
        }
        String self = exchange == null ? "" : exchange.getRequestURI().getPath();
        JsonObject page = new JsonObject();
        // href, next and previous are bare paths that carry only offset and limit. The Web API
        // gives full addresses that keep the request's other query parameters.
        page.addProperty("href", self + "?offset=" + offset + "&limit=" + limit);
        page.add("items", items);
        page.addProperty("limit", limit);
        page.addProperty("offset", offset);
        page.addProperty("total", all.size());
        page.addProperty("next", offset + limit < all.size() ? self + "?offset=" + (offset + limit) + "&limit=" + limit : null);
        page.addProperty("previous", offset > 0 ? self + "?offset=" + Math.max(0, offset - limit) + "&limit=" + limit : null);
        return page;
    }

    // Helpers

    /** The images with addresses starting with "/" made addresses on this server. */
    private JsonArray images(JsonArray images) {
        JsonArray result = new JsonArray();
        if (images != null) {
            for (JsonElement image : images) {
                JsonObject copy = image.getAsJsonObject().deepCopy();
                String url = text(copy, "url");
                if (url != null && url.startsWith("/")) {
                    copy.addProperty("url", base + url);
                }
                result.add(copy);
            }
        }
        return result;
    }

    private JsonArray map(JsonArray ids, String kind) {
        JsonArray result = new JsonArray();
        for (JsonElement element : ids) {
            String id = element.getAsString();
            switch (kind) {
                case "artistSimple":
                    result.add(artistSimple(id));
                    break;
                case "albumSimple":
                    result.add(albumSimple(id));
                    break;
                case "album":
                    result.add(album(id));
                    break;
                case "trackSimple":
                    result.add(trackSimple(id));
                    break;
                case "track":
                    result.add(track(id));
                    break;
                default:
                    result.add(playlistSimple(id));
                    break;
            }
        }
        return result;
    }

    private static JsonArray ids(Map<String, String> query) {
        JsonArray ids = new JsonArray();
        for (String id : query.get("ids").split(",")) {
            ids.add(id);
        }
        return ids;
    }

    private JsonObject albumOf(String trackId) {
        for (JsonElement album : library.getAsJsonArray("albums")) {
            if (indexOf(album.getAsJsonObject().getAsJsonArray("tracks"), trackId) >= 0) {
                return album.getAsJsonObject();
            }
        }
        return null;
    }

    private static int indexOf(JsonArray array, String value) {
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).getAsString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private JsonObject find(String list, String id) {
        if (id == null || !library.has(list)) {
            return null;
        }
        for (JsonElement element : library.getAsJsonArray(list)) {
            // Ids here match ignoring case, unlike the Web API, whose base-62 ids are
            // case-sensitive.
            if (id.equalsIgnoreCase(text(element.getAsJsonObject(), "id"))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static String text(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static JsonObject json(HttpExchange exchange) throws IOException {
        String body = new String(body(exchange), StandardCharsets.UTF_8);
        return body.isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("message", message);
        send(exchange, status, "application/json", wrap("error", error).toString().getBytes(StandardCharsets.UTF_8));
    }
}
