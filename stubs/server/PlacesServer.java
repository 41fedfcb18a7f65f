// Local replacement for the places services the app calls, not those services: the city auto-complete and city
// details requests of CitySettingActivity and WeatherHelper, and the time-zone and place text-search requests of
// WeatherHttpClient and PlacesHttpAsyncClient, answered in those services' forms from the tables in the data folder
// it is given (cities.tsv and places.tsv; columns in CityTable). It reads the request lines itself, in front of the
// JDK server: see start.
// Run: java -cp target/classes server.PlacesServer <data folder> [port]
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PlacesServer extends LocalServer {

    public PlacesServer(File data) {
        super(data);
    }

    public static void main(String[] args) throws IOException {
        run(new PlacesServer(new File(args[0])), args);
    }

    private ServerSocket front;

    /**
     * Serves on 127.0.0.1:port through a socket of its own in front of the JDK server, which refuses (400) a request
     * line java.net.URI refuses: the characters OkHttp leaves in a query as they are ([ \ ] ^ ` { | }, as the text
     * search's key holds) go on percent-encoded. The places requests are GETs: no body follows their headers.
     */
    @Override
    public int start(int port) throws IOException {
        final int behind = super.start(0);
        front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket client = front.accept();
                        Socket server = new Socket("127.0.0.1", behind);
                        pass(server.getInputStream(), client.getOutputStream(), false);
                        pass(client.getInputStream(), server.getOutputStream(), true);
                    }
                } catch (IOException stopped) {
                }
            }
        }).start();
        return front.getLocalPort();
    }

    /** Passes one direction of a connection on a thread of its own: answers as they are, requests line by line. */
    private static void pass(final InputStream in, final OutputStream out, final boolean requests) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream from = in; OutputStream to = out) {
                    if (!requests) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = from.read(buffer)) > 0; ) {
                            to.write(buffer, 0, n);
                        }
                        return;
                    }
                    BufferedReader lines = new BufferedReader(new InputStreamReader(from, StandardCharsets.ISO_8859_1));
                    boolean requestLine = true;
                    for (String line; (line = lines.readLine()) != null; requestLine = line.isEmpty()) {
                        StringBuilder passed = new StringBuilder();
                        for (char c : line.toCharArray()) {
                            passed.append(requestLine && "[\\]^`{|}".indexOf(c) >= 0 ? String.format("%%%02X", (int) c) : String.valueOf(c));
                        }
                        to.write((passed + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    }
                } catch (IOException closed) {
                }
            }
        }).start();
    }

    @Override
    public void stop() {
        super.stop();
        try {
            front.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String address() {
        return "http://127.0.0.1:" + front.getLocalPort();
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        List<Map<String, String>> cities = CityTable.read(data, "cities.tsv", CityTable.CITY_COLUMNS);
        if (path.equals("/AutoCompleteCity")) {
            send(exchange, "application/javascript", autoComplete(cities, query));
        } else if (path.equals("/GetCityDetails")) {
            send(exchange, "application/json", details(cities, query.get("fqcn")));
        } else if (path.equals("/maps/api/timezone/json")) {
            send(exchange, "application/json", timeZone(cities, query.get("location")));
        } else if (path.equals("/maps/api/place/textsearch/json")) {
            send(exchange, "application/json", textSearch(query));
        } else {
            notFound(exchange);
        }
    }

    private static String fqcn(Map<String, String> city) {
        return city.get("name") + ", " + city.get("region") + ", " + city.get("country");
    }

    /** The full names of the cities whose name starts with q, wrapped in the callback the request names. */
    private static String autoComplete(List<Map<String, String>> cities, Map<String, String> query) {
        String q = CityTable.lower(query.containsKey("q") ? query.get("q").trim() : "");
        StringBuilder names = new StringBuilder();
        for (Map<String, String> city : cities) {
            if (!q.isEmpty() && CityTable.lower(city.get("name")).startsWith(q)) {
                names.append(names.length() > 0 ? "," : "").append(CityTable.quote(fqcn(city)));
            }
        }
        String array = "[" + names + "]";
        String callback = query.get("callback");
        return callback == null || callback.isEmpty() ? array : callback + "(" + array + ")";
    }

    private static String details(List<Map<String, String>> cities, String fqcn) {
        for (Map<String, String> city : cities) {
            if (fqcn(city).equalsIgnoreCase(fqcn == null ? "" : fqcn.trim())) {
                return "{\"geobytesfqcn\":" + CityTable.quote(fqcn(city))
                        + ",\"geobytescity\":" + CityTable.quote(city.get("name"))
                        + ",\"geobytesregion\":" + CityTable.quote(city.get("region"))
                        + ",\"geobytescountry\":" + CityTable.quote(city.get("country"))
                        + ",\"geobytesinternet\":" + CityTable.quote(city.get("code"))
                        + ",\"geobyteslatitude\":" + CityTable.quote(CityTable.num(city, "lat"))
                        + ",\"geobyteslongitude\":" + CityTable.quote(CityTable.num(city, "lon"))
                        + ",\"geobytestimezone\":" + CityTable.quote(city.get("timeZoneId")) + "}";
            }
        }
        return "{}";
    }

    /** The offsets of the city nearest to "lat,lon". */
    private static String timeZone(List<Map<String, String>> cities, String location) {
        String[] latLon = location == null ? new String[0] : location.split(",");
        Map<String, String> city = latLon.length == 2
                ? CityTable.nearest(cities, Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])) : null;
        if (city == null) {
            return "{\"status\":\"ZERO_RESULTS\"}";
        }
        return "{\"dstOffset\":" + CityTable.num(city, "dstOffset") + ",\"rawOffset\":" + CityTable.num(city, "rawOffset")
                + ",\"status\":\"OK\",\"timeZoneId\":" + CityTable.quote(city.get("timeZoneId")) + "}";
    }

    /** The places whose name or address holds every word of the query, nearest to "location" first. */
    private String textSearch(Map<String, String> query) throws IOException {
        String[] words = CityTable.lower(query.containsKey("query") ? query.get("query") : "").trim().split("\\s+");
        String[] latLon = query.containsKey("location") ? query.get("location").split(",") : new String[0];
        final double lat = latLon.length == 2 ? Double.parseDouble(latLon[0]) : 0;
        final double lon = latLon.length == 2 ? Double.parseDouble(latLon[1]) : 0;
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> place : CityTable.read(data, "places.tsv", CityTable.PLACE_COLUMNS)) {
            String text = CityTable.lower(place.get("name") + " " + place.get("address"));
            boolean all = words.length > 0 && !words[0].isEmpty();
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(place);
            }
        }
        Collections.sort(found, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> a, Map<String, String> b) {
                return Double.compare(CityTable.distance(a, lat, lon), CityTable.distance(b, lat, lon));
            }
        });
        StringBuilder results = new StringBuilder();
        for (Map<String, String> place : found) {
            results.append(results.length() > 0 ? "," : "")
                    .append("{\"name\":").append(CityTable.quote(place.get("name")))
                    .append(",\"formatted_address\":").append(CityTable.quote(place.get("address")))
                    .append(",\"geometry\":{\"location\":{\"lat\":").append(CityTable.num(place, "lat"))
                    .append(",\"lng\":").append(CityTable.num(place, "lon")).append("}}}");
        }
        return "{\"results\":[" + results + "],\"status\":" + (found.isEmpty() ? "\"ZERO_RESULTS\"" : "\"OK\"") + "}";
    }
}
