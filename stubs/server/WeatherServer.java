// Local replacement for the weather service the app calls (WeatherHttpClient), not that service: it answers the
// current-weather request (by city name or by coordinates) and the forecast request in the service's JSON form, from
// the tables in the data folder it is given (cities.tsv and forecast.tsv; columns in CityTable).
// Run: java -cp target/classes server.WeatherServer <data folder> [port]
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class WeatherServer extends LocalServer {

    public WeatherServer(File data) {
        super(data);
    }

    public static void main(String[] args) throws IOException {
        run(new WeatherServer(new File(args[0])), args);
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        // Query parameters other than q, lat and lon are ignored here: the real service turns away
        // a request without a valid appid key with 401 and converts temperatures by the units
        // parameter, while this stub checks no key and returns the table's numbers as they stand.
        List<Map<String, String>> cities = CityTable.read(data, "cities.tsv", CityTable.CITY_COLUMNS);
        if (path.equals("/data/2.5/weather")) {
            Map<String, String> city;
            if (query.containsKey("q")) {
                city = byName(cities, query.get("q"));
            } else if (query.containsKey("lat") && query.containsKey("lon")) {
                city = CityTable.nearest(cities, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            } else {
                city = null;
            }
            if (city == null) {
                cityNotFound(exchange);
                return;
            }
            send(exchange, "application/json", current(city));
        } else if (path.equals("/data/2.5/forecast")) {
            // Only a city name selects a forecast in this stub; the real forecast endpoint also
            // accepts lat and lon, which here end in the 404 reply.
            Map<String, String> city = query.containsKey("q") ? byName(cities, query.get("q")) : null;
            if (city == null) {
                cityNotFound(exchange);
                return;
            }
            send(exchange, "application/json", forecast(city,
                    CityTable.read(data, "forecast.tsv", CityTable.FORECAST_COLUMNS)));
        } else {
            notFound(exchange);
        }
    }

    /** "Paris" or "Paris,FR": the city of that name (and country code, when given). */
    private static Map<String, String> byName(List<Map<String, String>> cities, String q) {
        String[] parts = q.split(",");
        String name = parts[0].trim();
        String code = parts.length > 1 ? parts[1].trim() : "";
        for (Map<String, String> city : cities) {
            if (city.get("name").equalsIgnoreCase(name) && (code.isEmpty() || city.get("code").equalsIgnoreCase(code))) {
                return city;
            }
        }
        return null;
    }

    private static void cityNotFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "application/json", "{\"cod\":\"404\",\"message\":\"city not found\"}".getBytes("UTF-8"));
    }

    private static String current(Map<String, String> city) {
        return "{\"coord\":{\"lon\":" + CityTable.num(city, "lon") + ",\"lat\":" + CityTable.num(city, "lat") + "},"
                + "\"weather\":[" + condition(city) + "],"
                + "\"main\":" + main(city) + ","
                + "\"wind\":" + wind(city) + ","
                + "\"clouds\":{\"all\":" + CityTable.num(city, "clouds") + "},"
                + "\"sys\":{\"country\":" + CityTable.quote(city.get("code"))
                + ",\"sunrise\":" + CityTable.num(city, "sunrise") + ",\"sunset\":" + CityTable.num(city, "sunset") + "},"
                + "\"timezone\":" + CityTable.num(city, "rawOffset") + ","
                + "\"name\":" + CityTable.quote(city.get("name")) + ",\"cod\":200}";
    }

    private static String forecast(Map<String, String> city, List<Map<String, String>> rows) {
        StringBuilder list = new StringBuilder();
        int count = 0;
        for (Map<String, String> row : rows) {
            if (!row.get("city").equalsIgnoreCase(city.get("name"))) {
                continue;
            }
            if (count++ > 0) {
                list.append(',');
            }
            list.append("{\"dt\":").append(CityTable.num(row, "dt"))
                    .append(",\"main\":").append(main(row))
                    .append(",\"weather\":[").append(condition(row)).append(']')
                    .append(",\"clouds\":{\"all\":").append(CityTable.num(row, "clouds")).append('}')
                    .append(",\"wind\":").append(wind(row)).append('}');
        }
        return "{\"cod\":\"200\",\"cnt\":" + count + ",\"list\":[" + list + "],"
                + "\"city\":{\"name\":" + CityTable.quote(city.get("name")) + ",\"country\":" + CityTable.quote(city.get("code")) + "}}";
    }

    private static String condition(Map<String, String> row) {
        return "{\"id\":" + CityTable.num(row, "id") + ",\"main\":" + CityTable.quote(row.get("main"))
                + ",\"description\":" + CityTable.quote(row.get("description"))
                + (row.containsKey("icon") ? ",\"icon\":" + CityTable.quote(row.get("icon")) : "") + "}";
    }

    private static String main(Map<String, String> row) {
        return "{\"temp\":" + CityTable.num(row, "temp") + ",\"temp_min\":" + CityTable.num(row, "temp_min")
                + ",\"temp_max\":" + CityTable.num(row, "temp_max") + ",\"pressure\":" + CityTable.num(row, "pressure")
                + ",\"humidity\":" + CityTable.num(row, "humidity") + "}";
    }

    private static String wind(Map<String, String> row) {
        return "{\"speed\":" + CityTable.num(row, "wind_speed") + ",\"deg\":" + CityTable.num(row, "wind_deg") + "}";
    }
}
