/*
 * Runs one blocking GET with the caller's OkHttpClient and returns the body decoded as a string;
 * being synchronous, it must be called off the main thread.
 */
package com.telvitor.dashlinq.utils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpHelper {

    /**
     * GETs url and returns the body as text. A response that is not successful, or has no body,
     * throws an IOException naming the status.
     */
    public static String makeRequest(OkHttpClient client, String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        // try-with-resources closes the response on every path, including the thrown IOException,
        // so the connection is released.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " " + response.message() + " for " + url);
            }
            return body.string();
        }
    }
}
