/*
 * Provides the shared HTTP and cancellation plumbing for cover-art searches. Each instance owns
 * one OkHttpClient with 5-second timeouts, one Gson and a cancel flag. Subclasses fetch a URL body
 * with getResponse, parse it through getGson and check isCanceled between steps. cancel only sets
 * the flag, and a subclass clears it with setCanceled(false) when a new search starts.
 */
package com.telvitor.dashlinq.utils.cover.search;

import com.google.gson.Gson;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class BaseSearch implements CoverSearch {
    protected static final String UTF_8 = "utf-8";
    private final OkHttpClient mClient;
    private final Gson mGson;
    /**
     * Atomic, so a cancel set on one thread is seen by a search that polls it on another.
     */
    private AtomicBoolean mIsCanceled = new AtomicBoolean(false);
    /**
     * Seconds, applied separately to the connect, read and write timeouts.
     */
    private static final int TIMEOUT = 5;

    public BaseSearch() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(TIMEOUT, TimeUnit.SECONDS);
        builder.readTimeout(TIMEOUT, TimeUnit.SECONDS);
        builder.writeTimeout(TIMEOUT, TimeUnit.SECONDS);

        mClient = builder.build();
        mGson = new Gson();
    }

    @Override
    public void cancel() {
        setCanceled(true);
    }

    public Gson getGson() {
        return mGson;
    }

    /**
     * Any non-2xx status becomes an IOException with the message "<reason> (<code>)", such as "Not
     * Found (404)", and a cause whose message is just "404"; on success the whole body is read
     * into a String.
     */
    protected String getResponse(String url) throws IOException {
        Response response = null;
        try {
            Request.Builder httpBuilder = new Request.Builder();
            httpBuilder.url(url);
            httpBuilder.get();

            Request request = httpBuilder.build();
            response = mClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                String message = String.format(Locale.ENGLISH, "%s (%d)",
                        response.message(), response.code());
                throw new IOException(message, new Throwable(Integer.toString(response.code())));
            }
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                return responseBody.string();
            } else {
                throw new IOException("Response body is null: " + response);
            }

        } finally {
            // Runs on every path, including after the body string has been read, so the connection
            // is always released.
            if (response != null) {
                response.close();
            }
        }
    }

    protected boolean isCanceled() {
        return mIsCanceled.get();
    }

    /**
     * A stream service that is not yet initialized counts as no network rather than an error.
     */
    protected boolean isNetworkAvailable() {
        try {
            return StreamServiceConnection.getService().isInternetAvailable();

        } catch (IStreamService.NotInitializedException e) {
            return false;
        }
    }

    /**
     * A URL counts as valid only if a full GET succeeds, so this downloads the entire body.
     */
    protected boolean isValidUrl(String url) {
        try {
            getResponse(url);
            return true;

        } catch (IOException e) {
            return false;
        }
    }

    protected void setCanceled(boolean canceled) {
        mIsCanceled.set(canceled);
    }

}
