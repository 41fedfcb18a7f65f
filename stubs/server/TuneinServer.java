// Replacement for TuneIn's OPML directory (Browse.ashx, Search.ashx, Tune.ashx, station logos) and the maker's
// tune service (tune.php), not those services: it answers the web radio plugin from the station list it is given,
// <data>/stations.properties, one station per guide id:
//   s1.name=Jazz 101            s1.subtext=Smooth jazz      s1.genre=Jazz       s1.location=Springfield
//   s1.language=English         s1.band=FM (or AM)          s1.local=true       s1.trending=true
//   s1.urls=http://127.0.0.1:8001/jazz.pls http://127.0.0.1:8001/jazz   (the station's streams, RadioStreamServer)
// Logos are the files in <data>/logos. tune.php keeps the streams the plugin reports per station (POST) in memory
// and lists them back (GET). Listings are OPML rendered as JSON, as the plugin asks for them.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class TuneinServer extends LocalServer {

    private final Map<String, String> reportedStreams = new ConcurrentHashMap<>();

    public TuneinServer(File data) {
        super(data);
    }

    public static void main(String[] args) throws IOException {
        run(new TuneinServer(new File(args[0])), args);
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.equals("/tune.php")) {
            tune(exchange, query.get("guid_id"));
            return;
        }
        if (path.startsWith("/logos/")) {
            File logo = new File(new File(data, "logos"), path.substring("/logos/".length()));
            if (logo.isFile() && logo.getParentFile().equals(new File(data, "logos"))) {
                send(exchange, 200, "image/png", Files.readAllBytes(logo.toPath()));
            } else {
                notFound(exchange);
            }
            return;
        }
        List<Station> stations = stations();
        if (path.equals("/Tune.ashx")) {
            for (Station station : stations) {
                if (station.id.equals(query.get("id"))) {
                    StringBuilder body = new StringBuilder();
                    for (String url : station.get("urls").trim().split("\\s+")) {
                        body.append(url).append('\n');
                    }
                    send(exchange, "audio/x-mpegurl", body.toString());
                    return;
                }
            }
            notFound(exchange);
            return;
        }
        List<String> outlines = new ArrayList<>();
        String title;
        if (path.equals("/Search.ashx")) {
            String needle = query.containsKey("query") ? query.get("query").toLowerCase(Locale.ROOT) : "";
            title = "Search results";
            for (Station station : stations) {
                if (!needle.isEmpty() && (station.get("name") + " " + station.get("subtext") + " " + station.get("genre"))
                        .toLowerCase(Locale.ROOT).contains(needle)) {
                    outlines.add(station.outline(base));
                }
            }
        } else if (path.equals("/Browse.ashx")) {
            String c = query.containsKey("c") ? query.get("c") : "";
            String id = query.containsKey("id") ? query.get("id") : "";
            title = c.isEmpty() ? id : c;
            if (c.equals("local")) {
                for (String band : new String[]{"FM", "AM"}) {
                    List<String> children = new ArrayList<>();
                    for (Station station : stations) {
                        if (station.is("local") && band.equals(station.get("band"))) {
                            children.add(station.outline(base));
                        }
                    }
                    if (!children.isEmpty()) {
                        outlines.add("{\"element\":\"outline\",\"text\":" + json(band) + ",\"children\":[" + String.join(",", children) + "]}");
                    }
                }
                for (Station station : stations) {
                    if (station.is("local") && station.get("band").isEmpty()) {
                        outlines.add(station.outline(base));
                    }
                }
            } else if (c.equals("trending")) {
                for (Station station : stations) {
                    if (station.is("trending")) {
                        outlines.add(station.outline(base));
                    }
                }
            } else if (c.equals("music")) {
                links(outlines, base, stations, "genre", "g:", "News", "Sports");
            } else if (c.equals("sports") || id.equals("c57922")) {
                for (Station station : stations) {
                    if (station.get("genre").equals(c.equals("sports") ? "Sports" : "News")) {
                        outlines.add(station.outline(base));
                    }
                }
            } else if (id.equals("r0")) {
                links(outlines, base, stations, "location", "r:");
            } else if (c.equals("lang")) {
                links(outlines, base, stations, "language", "l:");
            } else if (id.startsWith("g:") || id.startsWith("r:") || id.startsWith("l:")) {
                String field = id.startsWith("g:") ? "genre" : id.startsWith("r:") ? "location" : "language";
                for (Station station : stations) {
                    if (station.get(field).equals(id.substring(2))) {
                        outlines.add(station.outline(base));
                    }
                }
            } else {
                send(exchange, "application/json", opml(400, "Invalid category", title, outlines));
                return;
            }
        } else {
            notFound(exchange);
            return;
        }
        // Listings are always sent as JSON here, whereas TuneIn's OPML service answers in XML
        // unless the request asks for render=json; this stub ignores that parameter.
        send(exchange, "application/json", opml(200, null, title, outlines));
    }

    /** One "link" outline per distinct value of the field, leading to the stations having it. */
    private static void links(List<String> outlines, String base, List<Station> stations, String field, String prefix,
                              String... except) throws IOException {
        TreeSet<String> values = new TreeSet<>();
        for (Station station : stations) {
            values.add(station.get(field));
        }
        for (String except1 : except) {
            values.remove(except1);
        }
        values.remove("");
        for (String value : values) {
            outlines.add("{\"element\":\"outline\",\"type\":\"link\",\"text\":" + json(value) + ",\"URL\":"
                    + json(base + "/Browse.ashx?id=" + encode(prefix + value)) + ",\"guide_id\":" + json(prefix + value) + "}");
        }
    }

    /** GET lists the streams reported for the station (404 when none were); POST reports them. */
    private void tune(HttpExchange exchange, String guideId) throws IOException {
        if (guideId == null) {
            notFound(exchange);
            return;
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            String streams = jsonArray(new String(body(exchange), StandardCharsets.UTF_8), "streams");
            if (streams == null) {
                send(exchange, 400, "text/plain", "no streams".getBytes(StandardCharsets.UTF_8));
                return;
            }
            reportedStreams.put(guideId, streams);
            send(exchange, "application/json", "{}");
            return;
        }
        String streams = reportedStreams.get(guideId);
        if (streams == null) {
            notFound(exchange);
        } else {
            send(exchange, "application/json", streams);
        }
    }

    private List<Station> stations() throws IOException {
        Properties properties = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(new File(data, "stations.properties")),
                StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        TreeSet<String> ids = new TreeSet<>();
        for (String key : properties.stringPropertyNames()) {
            ids.add(key.substring(0, key.indexOf('.') < 0 ? key.length() : key.indexOf('.')));
        }
        List<Station> stations = new ArrayList<>();
        for (String id : ids) {
            stations.add(new Station(id, properties));
        }
        return stations;
    }

    private static String opml(int status, String fault, String title, List<String> outlines) {
        return "{\"head\":{\"title\":" + json(title) + ",\"status\":\"" + status + "\""
                + (fault != null ? ",\"fault\":" + json(fault) : "") + "},\"body\":[" + String.join(",", outlines) + "]}";
    }

    static String json(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /** The JSON array held under a key of a JSON object, as text; null when there is none. */
    static String jsonArray(String json, String key) {
        int start = json.indexOf(json(key));
        if (start < 0) {
            return null;
        }
        start = json.indexOf('[', start);
        if (start < 0) {
            return null;
        }
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '[') {
                depth++;
            } else if (c == ']' && --depth == 0) {
                return json.substring(start, i + 1);
            }
        }
        return null;
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static final class Station {
        final String id;
        final Properties properties;

        Station(String id, Properties properties) {
            this.id = id;
            this.properties = properties;
        }

        String get(String field) {
            return properties.getProperty(id + "." + field, "").trim();
        }

        boolean is(String field) {
            return Boolean.parseBoolean(get(field));
        }

        String outline(String base) {
            return "{\"element\":\"outline\",\"type\":\"audio\",\"text\":" + json(get("name"))
                    + ",\"URL\":" + json(base + "/Tune.ashx?id=" + id) + ",\"guide_id\":" + json(id)
                    + ",\"subtext\":" + json(get("subtext")) + ",\"image\":" + json(base + "/logos/" + id + "q.png") + ",\"item\":\"station\"}";
        }
    }
}
