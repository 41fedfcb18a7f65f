/*
 * Adapts the NewPipe extractor's Downloader to OkHttp. Each Request is rebuilt as an OkHttp
 * request with a fixed desktop-browser User-Agent, an optional cookie and the request's own
 * headers. It is executed synchronously, and the result is turned back into a NewPipe Response
 * holding the body text and the final URL. The client and cookie can be swapped between calls
 * through the setters.
 */
package com.telvitor.plugin.youtube.api;

import android.text.TextUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

class DownloaderImpl extends Downloader {

    private OkHttpClient httpClient;
    private String cookie;

    DownloaderImpl(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    @Override
    public Response execute(
            Request request) throws IOException, ReCaptchaException {
        final String httpMethod = request.httpMethod();
        final String url = request.url();
        final Map<String, List<String>> headers = request.headers();
        final byte[] dataToSend = request.dataToSend();

        // A null body is passed to OkHttp when there is no data; a non-null body is created
        // without a content type.
        RequestBody requestBody = null;
        if (dataToSend != null) {
            requestBody = RequestBody.create(null, dataToSend);
        }

        final okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder()
                .method(httpMethod, requestBody).url(url)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:68.0) Gecko/20100101 Firefox/68.0");

        if (!TextUtils.isEmpty(cookie)) {
            requestBuilder.addHeader("Cookie", cookie);
        }

        // Request headers are applied after the defaults, so they can replace User-Agent or
        // Cookie. A list with several values first removes any existing header and then adds each
        // value; a single value replaces the header; an empty list is skipped.
        for (Map.Entry<String, List<String>> pair : headers.entrySet()) {
            final String headerName = pair.getKey();
            final List<String> headerValueList = pair.getValue();

            if (headerValueList.size() > 1) {
                requestBuilder.removeHeader(headerName);
                for (String headerValue : headerValueList) {
                    requestBuilder.addHeader(headerName, headerValue);
                }
            } else if (headerValueList.size() == 1) {
                requestBuilder.header(headerName, headerValueList.get(0));
            }

        }

        // Blocks the calling thread; network failures propagate as IOException.
        okhttp3.Response response = httpClient.newCall(requestBuilder.build()).execute();

        // HTTP 429 is reported as ReCaptchaException; the response is closed first because its
        // body is never read.
        if (response.code() == 429) {
            response.close();
            throw new ReCaptchaException("reCaptcha Challenge requested", url);
        }

        ResponseBody body = response.body();
        String responseBodyToReturn = null;

        if (body != null) {
            // Reads the whole body into one string in memory.
            responseBodyToReturn = body.string();
        }

        // Taken from the response's request, so it reflects any redirects the client followed
        // rather than the original URL.
        final String latestUrl = response.request().url().toString();
        return new Response(response.code(), response.message(), response.headers().toMultimap(),
                responseBodyToReturn, latestUrl);
    }

}
