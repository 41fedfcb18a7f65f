/*
 * Base for cover-art searchers: subclasses implement searchUrlImage to append found image URLs to
 * a shared list of cover entries, calling isNeedSearch before each lookup and checkUrlsArray to
 * skip duplicates. The HTTP helpers validate a candidate image by a direct 200 with a small enough
 * Content-Length, fetch a JSON body with a 5 second timeout, and follow redirects by hand.
 * forceCancel sets a flag that makes the next isNeedSearch throw StopSearchException, which
 * subclasses catch to abandon the search.
 */
package com.telvitor.core.player.utils.searchcover;

import android.text.TextUtils;

import com.telvitor.core.player.ui.widget.cover.CoverArtUrlsGetter;
import com.telvitor.db.models.Track;
import com.telvitor.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpClient {

    public static final String TAG = HttpClient.class.getSimpleName();

    /**
     * Milliseconds, applied as both the connect and the read timeout by the one-argument getJSON.
     */
    private static final int TIMEOUT = 5 * 1000;

    /**
     * Upper bound in bytes (1,048,576); checkUrl requires a Content-Length strictly smaller than
     * this.
     */
    private static final long MAX_BYTES = 1024 * 1024;

    /**
     * isNeedSearch keeps the search going while the list holds at most this many non-empty URLs.
     */
    private static final int MAX_COVERS_FROM_RESOURCE = 1;

    /**
     * Never cleared in this class, so once forceCancel runs, every later isNeedSearch on the
     * instance throws.
     */
    protected boolean isCancelSearch = false;

    public HttpClient() {
    }

    /**
     * Redirects are not followed, so only a direct 200 whose Content-Length is below MAX_BYTES
     * passes. A missing header, any other status, an empty URL or an IOException all give false;
     * for example, Content-Length 2000000 exceeds 1048576, so the result is false.
     */
    public boolean checkUrl(String urlString) {
        boolean result = false;

        if (TextUtils.isEmpty(urlString)) {
            return result;
        }

        HttpURLConnection urlConnection = null;
        int lenght = 0;

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.connect();
            switch (urlConnection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK: {
                    List<String> contentLength = urlConnection.getHeaderFields().get("Content-Length");
                    if (contentLength != null && contentLength.isEmpty() == false) {
                        // When the header repeats, the last value is the one checked.
                        lenght = Integer.valueOf(contentLength.get(contentLength.size() - 1));
                        if (lenght < MAX_BYTES) {
                            result = true;
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            if (Logger.DEBUG) {
                Logger.d(TAG, toString());
                Logger.d(TAG, String.format("cover is valid %b image size= %d url= %s", result, lenght, urlString));
            }

        } catch (IOException e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        }

        return result;
    }

    public abstract void searchUrlImage(List<CoverArtUrlsGetter.CoverData> coversUrl, Track track) ;

    /**
     * Counts the entries with non-empty URLs and returns true while that count is 0 or 1; with two
     * valid URLs, 2 > 1, so it returns false. A cancelled search throws before anything is
     * counted.
     */
    protected boolean isNeedSearch(List<CoverArtUrlsGetter.CoverData> coversUrl) throws StopSearchException{
        boolean result = true;

        if (isCancelSearch) {
            throw new StopSearchException();
        }
        int validUrls = 0;
        for(CoverArtUrlsGetter.CoverData coverData : coversUrl){
            if(TextUtils.isEmpty(coverData.getUrl()) == false){
                validUrls++;
            }
        }

        if (validUrls > MAX_COVERS_FROM_RESOURCE) {
            result = false;
        }
        return result;
    }

    /**
     * Returns true only when checkUrl is non-empty and no listed URL equals it ignoring case, so a
     * null or empty candidate is never reported as new.
     */
    protected boolean checkUrlsArray(List<CoverArtUrlsGetter.CoverData> coversUrl, String checkUrl) {
        boolean result = true;
        if (TextUtils.isEmpty(checkUrl) == false) {
            for(CoverArtUrlsGetter.CoverData coverArtData : coversUrl){
                String imageUrlString = coverArtData.getUrl();
                if (TextUtils.isEmpty(imageUrlString) == false) {
                    if (imageUrlString.toLowerCase().equals(checkUrl.toLowerCase())) {
                        result = false;
                        break;
                    }
                }
            }
        }
        else{
            result = false;
        }
        return result;
    }

    public void forceCancel(){
        isCancelSearch = true;
    }


    /**
     * Follows 3xx responses by reading the Location header and reconnecting to it. It stops at the
     * first non-redirect, at a redirect without Location, or at a malformed URL, and returns the
     * last URL reached, also when an exception ends the loop.
     */
    public String getFinalRedirectedUrl(final String url) {
        HttpURLConnection connection = null;
        String finalUrl = url;
        try {
            // open connection
            do{
                URL serverUrl;
                try {
                    serverUrl = new URL(finalUrl);
                } catch (MalformedURLException e) {
                    System.out.println("The URL is not valid.");
                    System.out.println(e.getMessage());
                    break;
                }

                connection = (HttpURLConnection) serverUrl.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                connection.connect();

                int responseCode = connection.getResponseCode();

                // is redirect code
                if (responseCode >= 300 && responseCode < 400) {
                    // get new redirect url from "location" header field
                    String newUrl = connection.getHeaderField("Location");
                    if (newUrl != null){
                        finalUrl = newUrl;
                        // continue jumps to the while test, which still sees this connection's 3xx
                        // code, so the loop repeats with the new URL.
                        continue;
                    }
                }
                break;
            } while(connection.getResponseCode() != HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return finalUrl;
    }

    /**
     * Returns the whole body, each line followed by a newline, only for status 200 or 201. Other
     * statuses and IOExceptions yield null after the connection is closed.
     */
    public String getJSON(String url, int timeout) {
        HttpURLConnection c = null;
        try {
            URL u = new URL(url);
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setRequestProperty("Content-length", "0");
            c.setUseCaches(false);
            c.setAllowUserInteraction(false);
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.connect();
            int status = c.getResponseCode();

            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    br.close();
                    return sb.toString();
            }

        } catch (IOException e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            if (c != null) {
                try {
                    c.disconnect();
                } catch (Exception ex) {
                    Logger.e(TAG, ex.getMessage(), ex);
                }
            }
        }
        return null;
    }

    /**
     * Turns the null from the timed overload into an IOException, giving callers a single failure
     * path. A body that is not a JSON object throws JSONException.
     */
    public JSONObject getJSON(String url) throws IOException, JSONException {
        String res = getJSON(url, TIMEOUT);
        if (res == null) {
            throw new IOException("No response body for " + url);
        }
        return new JSONObject(res);
    }

 // Exceptions---------------------------------------------------------------------------------------------------------------------------------------------------------------

    public static class StopSearchException extends Exception{

    }

}
