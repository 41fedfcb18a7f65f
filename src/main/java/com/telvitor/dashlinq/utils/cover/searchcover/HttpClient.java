/*
 * Subclasses use this base to search for cover art, each filling a shared list of CoverData
 * through searchUrlImage. It provides helpers to fetch JSON over GET, follow redirects one hop at
 * a time, check that an image URL answers 200 with a declared size below 1 MiB, and skip URLs
 * already in the list. isNeedSearch gates every step: it throws StopSearchException once
 * forceCancel has set the per-instance flag, and returns false once more than one entry has a
 * non-empty URL. The shown code never clears the cancel flag, so after a cancel every later search
 * on that instance stops.
 */
package com.telvitor.dashlinq.utils.cover.searchcover;

import android.text.TextUtils;

import com.telvitor.dashlinq.utils.cover.CoverData;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpClient {
    public static final String TAG = HttpClient.class.getSimpleName();
    /**
     * Upper bound for the declared image size in checkUrl; the comparison is strict, so exactly
     * 1048576 bytes is rejected.
     */
    private static final long MAX_BYTES = 1024 * 1024;
    /**
     * Five seconds, used as both the connect and the read timeout in getJSON(String); checkUrl and
     * getFinalRedirectedUrl set no timeout of their own.
     */
    private static final int TIMEOUT = 5 * 1000;
    /**
     * isNeedSearch compares with <=, so searching goes on while at most one cover URL is in the
     * list; a second cover ends it.
     */
    private static final int MAX_COVERS_FROM_RESOURCE = 1;
    private boolean mIsCancelSearch = false;

    /**
     * Returns the body only for status 200 or 201, with "\n" after each line. Any other status or
     * an IOException gives null, and the connection is disconnected in every case.
     */
    private String getJSON(String url, int timeout) {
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
                case 200:
                case 201:
                    // InputStreamReader with no charset argument decodes using the platform
                    // default charset.
                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                    return sb.toString();
            }

        } catch (IOException ex) {
            Logger.e(TAG, ex.getMessage(), ex);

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

    public abstract void searchUrlImage(List<CoverData> urlArrays, TrackCategoryItem item);

    /**
     * Turns a null body into an IOException so callers deal only with exceptions; a body that is
     * not a JSON object throws JSONException from the constructor.
     */
    JSONObject getJSON(String url) throws IOException, JSONException {
        String json = getJSON(url, TIMEOUT);
        if (json == null) {
            throw new IOException("No response body for " + url);
        }
        return new JSONObject(json);
    }

    /**
     * True only when the URL is non-empty, the first response is 200, and the last Content-Length
     * value is below MAX_BYTES. For example, a Content-Length of 500000 gives true, 2000000 gives
     * false, and a missing header gives false.
     */
    boolean checkUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        boolean valid = false;

        HttpURLConnection connection = null;
        int size = 0;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed here, so a redirecting address fails; callers resolve it
            // with getFinalRedirectedUrl first.
            connection.setInstanceFollowRedirects(false);
            connection.connect();
            if (connection.getResponseCode() == 200) {
                List<String> li = connection.getHeaderFields().get("Content-Length");
                if (li != null && !li.isEmpty()) {
                    // When the header appears more than once, only its last value counts.
                    String len = li.get(li.size() - 1);
                    size = Integer.valueOf(len);
                    valid = size < MAX_BYTES;
                }
            }

            if (Logger.DEBUG) {
                Logger.d(TAG, toString());
                Logger.d(TAG, String.format(Locale.US, "cover is valid %b image size= %d url= %s",
                        valid, size, url));
            }

        } catch (IOException e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        }

        return valid;
    }

    /**
     * Returns true only when the URL is non-empty and no entry's URL matches it after lowercasing
     * both, so "A.jpg" and "a.jpg" count as duplicates.
     */
    boolean checkUrlsArray(List<CoverData> urlArrays, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        for (CoverData cover : urlArrays) {
            String s = cover.getUrl();
            if (!TextUtils.isEmpty(s) && s.toLowerCase().equals(url.toLowerCase())) {
                return false;
            }
        }

        return true;
    }

    public void forceCancel() {
        mIsCancelSearch = true;
    }

    /**
     * Opens each hop without automatic redirects and replaces urlStr with the Location header
     * while the status is 3xx. It returns the last URL reached, or the URL being tried when an
     * exception occurs. Example: A answers 302 with Location B, and B answers 200, so B is
     * returned.
     */
    String getFinalRedirectedUrl(String urlStr) {
        HttpURLConnection connection = null;
        try {
            while (true) {
                connection = (HttpURLConnection) new URL(urlStr).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                connection.connect();
                int responseCode = connection.getResponseCode();
                // Statuses 300 through 399 count as redirects.
                final boolean isRedirect = (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE &&
                        responseCode < HttpURLConnection.HTTP_BAD_REQUEST);
                if (isRedirect) {
                    String s = connection.getHeaderField("Location");
                    // A 3xx response without a Location header ends the loop and keeps the current
                    // URL.
                    if (s == null) {
                        break;
                    }

                    urlStr = s;
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        break;
                    }

                } else {
                    break;
                }
            }
        } catch (MalformedURLException e) {
            System.out.println("The URL is not valid.");
            System.out.println(e.getMessage());
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return urlStr;
    }

    /**
     * The cancel check comes before the count, so a cancelled search throws even with an empty
     * list. Otherwise an empty list or a list holding one URL gives true, and two URLs give false.
     */
    boolean isNeedSearch(List<CoverData> urlArrays) throws StopSearchException {
        if (mIsCancelSearch) {
            throw new StopSearchException();
        }

        int count = 0;
        for (CoverData cover : urlArrays) {
            if (!TextUtils.isEmpty(cover.getUrl())) {
                count++;
            }
        }

        return count <= MAX_COVERS_FROM_RESOURCE;
    }

    /**
     * A checked exception that unwinds nested search loops back to searchUrlImage.
     */
    static class StopSearchException extends Exception {

    }
}
