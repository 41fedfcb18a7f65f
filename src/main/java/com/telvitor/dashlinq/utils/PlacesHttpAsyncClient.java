/*
 * Runs a text place search around a device location on a background thread, using OkHttp and Gson.
 * It then posts the list of places, or an error string, to the registered callback on the main
 * thread. Each search interrupts the previous thread first. A request that ends in an
 * InterruptedIOException other than a timeout reports nothing. release clears the callback, so
 * posts still pending deliver nothing.
 */
package com.telvitor.dashlinq.utils;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.telvitor.dashlinq.entity.Place;
import com.telvitor.dashlinq.entity.TextSearchPlacesResults;
import com.telvitor.utils.Base64Coder;
import com.telvitor.utils.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class PlacesHttpAsyncClient {

    // The base address is a setting (ServerSettings) whose default is the service's own address.
    private static final String SEARCH_BASE_API = "/maps/api/place/textsearch/json";
    private static final String API_KEY = "QUr5VJQ2XonRHUB4DUtNUtlsU8mbRWnLvuXBOft6G4ClmOa7wBWQ";

    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread created this
     * client.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final okhttp3.OkHttpClient mClient;
    private Thread mThread;
    private IResultsCallback mCallback;

    public PlacesHttpAsyncClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // All three timeouts are 5 seconds. A timeout surfaces as SocketTimeoutException and is
        // reported through onError.
        builder.connectTimeout(5, TimeUnit.SECONDS);
        builder.readTimeout(5, TimeUnit.SECONDS);
        builder.writeTimeout(5, TimeUnit.SECONDS);
        mClient = builder.build();
    }

    /**
     * Builds a result that carries only a status, so I/O failures and empty responses take the
     * same onError path as a failed search.
     */
    private static TextSearchPlacesResults build(String status) {
        TextSearchPlacesResults results = new TextSearchPlacesResults();
        results.setStatus(status);
        return results;
    }

    private TextSearchPlacesResults query(String searchPlace, String latitude, String longitude) throws IOException {
        // The key constant is Base64-decoded for each query, and the result is placed into the
        // URL.
        String key = Base64Coder.decodeString(API_KEY);
        String url = ServerSettings.get("server_google_maps", "https://maps.googleapis.com") + SEARCH_BASE_API + "?" +
                "location=" +
                latitude + "," + longitude +
                "&query=" +
                searchPlace +
                "&key=" +
                key +
                "&rankby=distance";

        String json = OkHttpHelper.makeRequest(mClient, url);

        if (Logger.DEBUG) {
            // the key is masked so it does not end up in the log
            Logger.i("URL: " + url.replace(key, "***") + "\n" + "Json: " + json);
        }

        Gson gson = new Gson();

        return gson.fromJson(json, TextSearchPlacesResults.class);
    }

    private void searchPlacesInternal(String searchPlace, Location deviceLocation) {
        // Locale.US keeps the decimal separator a dot, and the coordinates are rounded to four
        // decimals, so 52.520008 becomes "52.5200".
        String latitude = String.format(Locale.US, "%.4f", deviceLocation.getLatitude());
        String longitude = String.format(Locale.US, "%.4f", deviceLocation.getLongitude());

        TextSearchPlacesResults results = null;

        try {
            results = query(searchPlace, latitude, longitude);
        } catch (IOException e) {
            // SocketTimeoutException is itself an InterruptedIOException, so it is excluded here
            // and reported as an error. Any other interruption means the search was replaced or
            // released, and nothing is reported.
            if (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException)) {
                return;
            }
            results = build(e.getMessage());
        }

        // Gson returns null for an empty body, and the "Error" status then sends it to onError.
        if (results == null) {
            results = build("Error");
        }

        if (results.isOk()) {
            throwEndResults(searchPlace, results.getPlaces());
        } else {
            throwOnErrorResults(searchPlace, results.getError());
        }
    }

    /**
     * Only interrupts; it doesn't wait for the thread to end. An old request that completes anyway
     * can still post its result.
     */
    private void stopThread() {
        if (mThread != null) {
            if (!mThread.isInterrupted() && mThread.isAlive()) {
                mThread.interrupt();
            }
            mThread = null;
        }
    }

    private void throwEndResults(final String searchPlace, final List<Place> places) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The callback is read when the post runs on the main thread, so a release or
                // setCallback before then decides who, if anyone, gets the result.
                if (mCallback != null) {
                    mCallback.onEnd(searchPlace, places);
                }
            }
        });
    }

    private void throwOnErrorResults(final String searchPlace, final String error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onError(searchPlace, error);
                }
            }
        });
    }

    /**
     * After release, a later search still runs, but its results are dropped unless setCallback is
     * called again.
     */
    public void release() {
        stopThread();
        mCallback = null;
    }

    /**
     * Each call starts a fresh thread, since a Thread can't be restarted.
     */
    public void search(final String searchPlace, final Location deviceLocation) {
        stopThread();

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                searchPlacesInternal(searchPlace, deviceLocation);
            }
        });
        mThread.start();
    }

    public void setCallback(IResultsCallback callback) {
        mCallback = callback;
    }

    public interface IResultsCallback {
        void onEnd(String searchPlace, List<Place> places);

        void onError(String searchPlace, String error);
    }
}
