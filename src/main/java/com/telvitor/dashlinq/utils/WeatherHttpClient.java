/*
 * Builds request URLs for the current weather by city or by coordinates, for a forecast, and for a
 * time zone lookup. It runs them through OkHttpHelper on a client with short timeouts. Base
 * addresses come from ServerSettings on every call. Each method returns the raw response text, or
 * null when the request throws.
 */
package com.telvitor.dashlinq.utils;

import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class WeatherHttpClient {

    // Base addresses are settings (ServerSettings) whose defaults are the services' own addresses.
    private static final String WEATHER_URL = "/data/2.5/weather?";
    private static final String FORECAST_URL = "/data/2.5/forecast?q=";
    /**
     * This is added to every weather and forecast URL, but not to the time zone URL.
     */
    private static final String API_KEY = "&APPID=YOUR_OPENWEATHERMAP_API_KEY";
    private static final String TIME_ZONE_URL = "/maps/api/timezone/json?location=";

    private static String weatherServer() {
        return ServerSettings.get("server_openweathermap", "http://api.openweathermap.org");
    }
    private final OkHttpClient mClient;

    /**
     * Each instance has its own client, and WeatherHelper creates one instance per task.
     */
    WeatherHttpClient() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.connectTimeout(5, TimeUnit.SECONDS);
        builder.readTimeout(5, TimeUnit.SECONDS);
        builder.writeTimeout(5, TimeUnit.SECONDS);

        mClient = builder.build();
    }

    /**
     * Only the text before the first ", " is used, so "Paris, FR" queries "Paris". Spaces are sent
     * as %20.
     */
    public String getWeatherData(String location) {
        String[] data = location.split(", ");

        try {
            String url = weatherServer() + WEATHER_URL + "q=" + data[0].replaceAll(" ", "%20") + API_KEY;
            return OkHttpHelper.makeRequest(mClient, url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * The caller must already have encoded cityName. The country code follows a comma.
     */
    public String getWeatherForecast(String cityName, String countryCode) {
        try {
            String url = weatherServer() + FORECAST_URL + cityName + "," + countryCode + API_KEY;
            return OkHttpHelper.makeRequest(mClient, url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The coordinates are put into the URL just as they arrive.
     */
    public String getWeatherData(String lat, String lon) {
        try {
            String urlString = weatherServer() + WEATHER_URL + "lat=" + lat + "&lon=" + lon + API_KEY;

            return OkHttpHelper.makeRequest(mClient, urlString);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getTimeOffsetForCity(String latitude, String longitude, String timestamp) {

        // The request is skipped when either coordinate is empty or the text "null", which is what
        // org.json's optString gives for JSON null. The timestamp is in seconds.
        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude) && !latitude.equals("null") && !longitude.equals("null")) {
            try {
                String url = ServerSettings.get("server_google_maps", "https://maps.googleapis.com") + TIME_ZONE_URL + latitude + "," + longitude + "&timestamp=" + timestamp;
                return OkHttpHelper.makeRequest(mClient, url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
