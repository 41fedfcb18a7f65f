/*
 * Sends JSON POST calls to the tuner service and turns every outcome into a PandoraResponse.
 * postJson serializes the body with the injected Gson and hands it to execute, which builds the
 * URL from a server setting or the subclass's scheme, host and path, adds the method and
 * credential query parameters, runs the call synchronously and maps the status. Subclasses supply
 * only the address parts, and the one OkHttpClient built in the constructor is shared by all calls
 * on an instance.
 */
package com.telvitor.plugin.pandora.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.telvitor.dashlinq.utils.ServerSettings;
import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.exceptions.ApiError;
import com.telvitor.plugin.pandora.storage.CredentialsProvider;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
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

import static com.telvitor.plugin.pandora.api.PandoraResponse.ResponseState.fail;

abstract class BaseApiService {
    /**
     * Content type given to every request body built in execute.
     */
    private static final MediaType jsonMediaType = MediaType.parse("application/json");

    private final Gson gson;
    private final OkHttpClient client;

    BaseApiService(Gson gson) {
        this.gson = gson;

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect and read each time out after 15 seconds; a timeout surfaces as an IOException
        // and so becomes a failed response.
        builder.connectTimeout(15_000, TimeUnit.MILLISECONDS);
        builder.readTimeout(15_000, TimeUnit.MILLISECONDS);
        client = builder.build();
    }

    /**
     * Subclasses give the default address pieces: scheme and host form the base URL, and getPath
     * is appended as one or more slash-separated path segments.
     */
    abstract String getScheme();

    abstract String getHost();

    abstract String getPath();

    <T, R> PandoraResponse<T> postJson(
            Class<T> resultType,
            String method,
            R body,
            CredentialsProvider credentialsProvider
    ) {
        // The body goes through the injected Gson, so the adapters registered on it decide the
        // wire form, for example the encrypting adapter when EncryptedRequestAdaptersFactory is
        // registered.
        String json = gson.toJson(body);
        return execute(resultType, HttpMethod.POST, method, json, credentialsProvider);
    }

    /**
     * Network and JSON errors are not thrown: they become a fail response with code -1. HTTP 401
     * and 403 become the invalid-token code, 200 and 201 are parsed, and any other status is
     * turned into an IOException that joins the same fail path.
     */
    private <T> PandoraResponse<T> execute(
            Class<T> resultType,
            HttpMethod httpMethod,
            String method,
            String json,
            CredentialsProvider credentialsProvider
    ) {
        Response response = null;
        // Gives Gson the full PandoraResponse<T> type, which the erased Class<T> alone cannot
        // express.
        ResponseType<T> responseType = new ResponseType<>(resultType);
        PandoraResponse<T> pandoraResponse = null;
        try {
            // The service's address is a setting whose default is the tuner host.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(ServerSettings.get("server_pandora_tuner",
                    getScheme() + "://" + getHost() + "/")).newBuilder()
                    .addPathSegments(getPath())
                    .addQueryParameter("method", method);

            // Without a provider the call goes out with no auth, partner or user parameters.
            if (credentialsProvider != null) {
                // the user token is preferred, the partner token is the fallback; a login goes with the partner's
                // alone, whatever user token another thread sets meanwhile
                String token = "auth.userLogin".equals(method) ? null : credentialsProvider.getAuthTokenOverride();
                if (token == null) {
                    token = credentialsProvider.getPartnerAuthToken();
                }
                // When both sources give null, auth_token is left out rather than sent empty.
                if (token != null) {
                    urlBuilder.addQueryParameter("auth_token", token);
                }
                String partnerId = credentialsProvider.getPartnerId();
                if (null != partnerId) {
                    urlBuilder.addQueryParameter("partner_id", partnerId);
                }
                String userId = credentialsProvider.getUserId();
                if (null != userId) {
                    urlBuilder.addQueryParameter("user_id", userId);
                }
            }
            // A null or empty string leaves the request without a body; OkHttp rejects a POST with
            // no body by throwing IllegalArgumentException, which the catch below does not cover.
            RequestBody requestBody = !TextUtils.isEmpty(json) ? RequestBody.create(jsonMediaType, json) : null;

            Request.Builder requestBuilder = new Request.Builder()
                    .addHeader("Accept", "application/json")
                    .url(urlBuilder.build())
                    .method(httpMethod.name(), requestBody);

            // Blocks the calling thread until the response arrives or a timeout fires.
            response = client.newCall(requestBuilder.build()).execute();
            final int statusCode = response.code();

            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                pandoraResponse = new PandoraResponse<>(fail, "Invalid Token", ApiError.InvalidAuthToken.getCode());
                return pandoraResponse;
            }

            // A missing body or an empty JSON document leaves pandoraResponse null, which becomes
            // a fail carrying the HTTP reason phrase and the status code.
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    pandoraResponse = gson.fromJson(
                            new JsonReader(new InputStreamReader(responseBody.byteStream())),
                            responseType
                    );
                }
                if (pandoraResponse == null) {
                    pandoraResponse = new PandoraResponse<>(fail, response.message(), statusCode);
                }
                return pandoraResponse;
            }

            PandoraLogger.logError(getClass().getName(), "Error getting api Method: " + method);
            // Thrown only to reach the shared catch: a 404 with reason Not Found gives the message
            // Not Found (404), and the cause holds the bare code 404.
            throw new IOException(String.format(Locale.ENGLISH, "%s (%d)", response.message(), statusCode),
                                  new Throwable(Integer.toString(statusCode)));
        } catch (IOException | JsonSyntaxException e) {
            PandoraLogger.logThrowable(e);
            // -1 marks a transport or parse failure, distinct from any HTTP status.
            pandoraResponse = new PandoraResponse<>(fail, e.getMessage(), -1);
            return pandoraResponse;
        } finally {
            // Runs on every path that got a response, including the early returns above, so the
            // connection is released.
            if (response != null) response.close();
        }
    }

    /**
     * Minimal ParameterizedType describing PandoraResponse with one type argument, used to steer
     * Gson's deserialization.
     */
    private static final class ResponseType<T> implements ParameterizedType {

        private final Class<T> typeArgument;

        @Override
        public Type getRawType() {
            return PandoraResponse.class;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{typeArgument};
        }

        @Override
        public Type getOwnerType() {
            // Null because PandoraResponse is treated as a top-level type.
            return null;
        }

        private ResponseType(Class<T> typeArgument) {
            this.typeArgument = typeArgument;
        }
    }


    /**
     * postJson uses only POST; the constant's name() is the HTTP method string passed to OkHttp.
     */
    private enum HttpMethod {
        OPTIONS, GET, HEAD, POST, PUT, DELETE, TRACE, PATCH
    }
}
