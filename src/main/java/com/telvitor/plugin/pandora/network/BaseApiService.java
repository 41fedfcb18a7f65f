/*
 * Base for JSON-over-HTTP API clients: subclasses supply scheme, host and path segments, and
 * callers go through requestGet or requestPost, which both end in requestInternal. requestInternal
 * builds the URL from the API method and optional credential query parameters, sends the call
 * synchronously on the shared OkHttp client and maps the outcome to a PandoraResponse. Status 401
 * and 403 give an invalid-token failure, 200 and 201 are parsed with Gson into a PandoraResponse
 * of the requested class, and other statuses, I/O errors and malformed JSON give a failure with
 * code -1.
 */
package com.telvitor.plugin.pandora.network;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.exceptions.ApiError;
import com.telvitor.plugin.pandora.storage.CredentialsProvider;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

abstract class BaseApiService {

    private static final MediaType MEDIA_TYPE_APPLICATION_JSON = MediaType.parse("application/json");

    private static final int DEFAULT_TIMEOUT = 15000;

    private static final String PARAMETER_METHOD = "method";

    private static final String QUERY_AUTH_TOKEN = "auth_token";
    private static final String QUERY_PARTNER_ID = "partner_id";
    private static final String QUERY_USER_ID = "user_id";

    private static final String HEADER_APPLICATION_JSON = "application/json";

    private final Gson mGson;
    private final OkHttpClient mClient;

    BaseApiService(Gson gson) {
        mGson = gson;

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        // Connect and read each time out after 15000 ms, so a call blocks for at most about that
        // long per phase.
        mClient = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * On 200 or 201 returns the parsed response; on 401 or 403 a fail response with the
     * invalid-token code; on any other status, I/O failure or JSON error a fail response with code
     * -1 and the exception message. Once a response exists, the finally block closes it on every
     * one of these paths.
     */
    private <T> PandoraResponse<T> requestInternal(Class<T> responseClass,
                                                   HttpMethod method,
                                                   String apiMethod,
                                                   String bodyContent,
                                                   @Nullable CredentialsProvider credentials) {
        // Gson needs the full type PandoraResponse<T>, which a plain Class cannot express, so this
        // ParameterizedType carries responseClass as the type argument at parse time.
        ResponseType<T> responseType = new ResponseType<>(responseClass);
        PandoraResponse<T> pandoraResponse = null;
        PandoraResponse<T> result;
        Response response = null;
        try {
            HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                    .scheme(getScheme())
                    .host(getHost())
                    .addEncodedPathSegments(getSegments());

            // The API method goes in the query string, e.g. ?method=<apiMethod>, not in the path.
            urlBuilder.addQueryParameter(PARAMETER_METHOD, apiMethod);

            if (credentials != null) {
                String authToken = credentials.getUserAuthToken();
                // The user token wins; the partner token is used only when no user token is
                // present, and auth_token is left out when both are null.
                if (authToken == null) authToken = credentials.getPartherAuthToken();
                if (authToken != null)
                    urlBuilder.addQueryParameter(QUERY_AUTH_TOKEN, authToken);

                // partner_id and user_id are each added only when non-null, so a credential with
                // no user id sends no user_id.
                String partnerId = credentials.getPartnerId();
                if (partnerId != null) urlBuilder.addQueryParameter(QUERY_PARTNER_ID, partnerId);

                String userId = credentials.getUserId();
                if (userId != null) {
                    urlBuilder.addQueryParameter(QUERY_USER_ID, userId);
                }
            }

            RequestBody requestBody = null;
            // Null or empty content means no request body, which is the case for every GET;
            // requestPost always passes Gson output.
            if (!TextUtils.isEmpty(bodyContent)) {
                requestBody = RequestBody.create(MEDIA_TYPE_APPLICATION_JSON, bodyContent);
            }

            Request.Builder requestBuilder = new Request.Builder()
                    .addHeader("Accept", HEADER_APPLICATION_JSON)
                    .url(urlBuilder.build())
                    .method(method.name(), requestBody);

            // Synchronous: execute blocks the calling thread until the response arrives or a
            // timeout fires.
            response = mClient.newCall(requestBuilder.build()).execute();
            int code = response.code();
            // Auth rejections return at once, without reading the body, as a fail response
            // carrying ApiError.InvalidAuthToken's code, which callers can tell apart from the -1
            // of other failures.
            if (code == 401 || code == 403) {
                return new PandoraResponse<>(PandoraResponse.ResponseState.fail, "Invalid Token", ApiError.InvalidAuthToken.getCode());
            } else if (code == 200 || code == 201) {
                ResponseBody body = response.body();
                if (body != null) {
                    // The body stream is parsed directly into PandoraResponse<T> without first
                    // being read into a string.
                    pandoraResponse = mGson.fromJson(
                            new JsonReader(new InputStreamReader(body.byteStream())),
                            responseType);
                }
                return pandoraResponse;
            } else {
                PandoraLogger.e(getClass().getName(), "Error getting api Method: " + apiMethod);
                // Other statuses become an IOException whose message looks like "Not Found (404)"
                // and whose cause holds the code as text; the catch below turns it into a fail
                // response that keeps only the message.
                String errorMsg = String.format(Locale.ENGLISH, "%s (%d)", response.message(), code);
                throw new IOException(errorMsg, new Throwable(Integer.toString(code)));
            }
        } catch (IOException | JsonSyntaxException error) {
            PandoraLogger.logThrowable(error);
            result = new PandoraResponse<>(PandoraResponse.ResponseState.fail, error.getMessage(), -1);
        } finally {
            // Runs on every path once a response was received, after Gson has finished with the
            // body on the success path.
            if (response != null) {
                response.close();
            }
        }
        return result;
    }

    /**
     * Subclasses provide the URL parts; getSegments is added as already-encoded path segments, so
     * it must be percent-encoded and may hold several segments separated by slashes.
     */
    abstract String getHost();

    abstract String getScheme();

    abstract String getSegments();

    <T> PandoraResponse<T> requestGet(Class<T> responseClass,
                                      String method,
                                      CredentialsProvider credentials) {
        // GET sends no body; everything goes through the query string.
        return requestInternal(responseClass, HttpMethod.GET, method, null, credentials);
    }

    <T, R> PandoraResponse<T> requestPost(Class<T> responseClass,
                                          String method,
                                          R data,
                                          CredentialsProvider credentials) {

        // The body is the request object serialized with this service's Gson, so any type adapters
        // registered on that Gson shape what is sent.
        String jsonString = mGson.toJson(data);
        return requestInternal(responseClass, HttpMethod.POST, method, jsonString, credentials);
    }

    /**
     * Minimal ParameterizedType for PandoraResponse<T> with no owner type, letting Gson resolve T
     * at runtime.
     */
    private static final class ResponseType<T> implements ParameterizedType {

        private final Class<T> mClass;

        private ResponseType(Class<T> classType) {
            this.mClass = classType;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{mClass};
        }

        @Override
        @Nullable
        public Type getOwnerType() {
            return null;
        }

        @Override
        public Type getRawType() {
            return PandoraResponse.class;
        }
    }

    /**
     * The constant's name is passed as-is to OkHttp as the HTTP verb.
     */
    private enum HttpMethod {
        OPTIONS, GET, HEAD, POST, PUT, DELETE, TRACE, PATCH
    }

}
