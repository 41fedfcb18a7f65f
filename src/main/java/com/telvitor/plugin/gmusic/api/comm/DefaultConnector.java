/*
 * Sends authenticated HTTP requests in three forms: a GET returning the body as text, a GET
 * returning the raw response stream, and a POST with a JSON body returning text. Every request
 * passes through execute. It calls addHeaders, which adds compression and Authorization headers
 * and fetches a token from stored auth preferences on first need, caching it in the field. It then
 * sets timeouts, connects, writes any body and accepts only status 200 or 201. Any other status is
 * broadcast locally with its code and thrown as NetworkStateException. getString decompresses the
 * text according to the Content-Encoding header.
 */
package com.telvitor.plugin.gmusic.api.comm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telvitor.plugin.gmusic.api.interfaces.IGoogleHttpClient;
import com.telvitor.plugin.gmusic.api.interfaces.NotValidAuthTokenException;
import com.telvitor.plugin.gmusic.utils.UtilsAuthPref;
import com.telvitor.utils.Gservices;
import com.telvitor.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Default implementation to communicate with Google.
 */

public class DefaultConnector implements IGoogleHttpClient
{
    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 5000; // 5 Seconds
    public final String TAG = "DefaultConnector";

    private Context mContext = null;
    /**
     * Stays null until passed in or fetched by addHeaders; once fetched it is reused by every
     * later request on this instance.
     */
    private String mAuthorizationToken = null;

    public DefaultConnector(Context context, String authToken)
    {
        mContext = context;
        mAuthorizationToken = authToken;
    }

    private HttpURLConnection addHeaders(HttpURLConnection connection) throws NotValidAuthTokenException
    {
        String URL = connection.getURL().toString();

        // The header is skipped only when the URL contains both substrings; a URL with just one of
        // them still gets it.
        if (!URL.contains("devicemanagementinfo") || !URL.contains("mplay")) {
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        }

        // If the fetch returns null, the field stays null, the exception below is thrown, and the
        // next request tries the fetch again.
        if (mAuthorizationToken == null) {
            mAuthorizationToken = getTokenByGoogleAccount();
            Logger.e(TAG, "authToken= " + (mAuthorizationToken != null ? "<received>" : "null"));
        }

        if (mAuthorizationToken != null) {
            // For a token t the header value is "GoogleLogin auth=t".
            connection.setRequestProperty("Authorization", String.format("GoogleLogin auth=%1$s", mAuthorizationToken));
        } else
            throw new NotValidAuthTokenException("[AuthToken] token is Null");

        // Only URLs under this prefix get the device ID, which is android_id as a decimal string
        // with 0 passed as the fallback, and a logging ID that is a new random hex value on each
        // request.
        if (URL.startsWith("https://android.clients.google.com/music/mplay")) {

            String id = String.valueOf(Gservices.getLong(mContext.getContentResolver(), "android_id", 0));
            connection.setRequestProperty("X-Device-ID", id);

            String loggingId = Long.toHexString(Math.abs(new SecureRandom().nextLong()));
            connection.setRequestProperty("X-Device-Logging-ID", loggingId);
        }

        return connection;
    }

    /**
     * Выполнение запроса по полученному коннекту!
     */

    private HttpURLConnection execute(HttpURLConnection connection, String data) throws IOException, NetworkStateException, NotValidAuthTokenException
    {
        // Headers and timeouts must be set before connect(), after which they can no longer
        // change. A body (data, when not null) is written as UTF-8 after connect().
        connection = addHeaders(connection);
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);

        connection.connect();
        if (data != null) {
            OutputStream out = connection.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
        }

        // Reading the status code waits until the server has sent its status line; only 200 and
        // 201 fall through.
        int responseCode = connection.getResponseCode();
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
                break;
            default:
                // The status is broadcast in-process before the exception is thrown, so local
                // listeners see the code even if the caller handles the exception.
                sendNetworkStatusCode(responseCode);
                throw new NetworkStateException(responseCode, "Status code " + responseCode + " not supported");
        }

        return connection;
    }

    private String getString(HttpURLConnection connection) throws IOException
    {
        InputStream in = connection.getInputStream();
        String encoding = connection.getContentEncoding();
        // A null encoding matches neither branch, so the stream is read unchanged.
        if ("gzip".equalsIgnoreCase(encoding)) {
            in = new GZIPInputStream(in);
        } else if ("deflate".equalsIgnoreCase(encoding)) {
            in = new InflaterInputStream(in);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String line;

        // A newline is appended after every line read, so non-empty text always ends with a
        // newline and any CR LF endings become LF.
        while ((line = reader.readLine()) != null) {
            builder.append(line).append("\n");
        }
        reader.close();
        return builder.toString();
    }

    private String getTokenByGoogleAccount()
    {
        UtilsAuthPref prefAuth = new UtilsAuthPref(mContext);
        return prefAuth.updateToken();
    }

    private void sendNetworkStatusCode(int responseCode)
    {
        Intent intent = new Intent();
        intent.setAction("com.telvitor.plugin.gmusic.api.interfaces.NetworkStatusCode");
        intent.putExtra("statusCode", responseCode);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Все очень просто - шлем запрос на получение данных, создав connection выполняем запрос
     * Если запрос увенчался успехом тогда парсим результат вернувшийся в connection.
     */
    @Override
    public String dispatchGet(URI pURI) throws NetworkStateException, IOException, NotValidAuthTokenException
    {
        // The elapsed time covers connecting, status checking and reading the body, and it is
        // logged only in debug builds.
        long begin = System.currentTimeMillis();
        HttpURLConnection connection = null;

        try {
            /** Шлем запрос на получение данных*/
            connection = (HttpURLConnection) pURI.toURL().openConnection();
            connection.setRequestMethod("GET");
            /** Выполняем запрос через execute*/
            connection = execute(connection, null);
            /** Парсим результат вернувшийся в connection */
            String result = getString(connection);
            long end = System.currentTimeMillis() - begin;
            if (Logger.DEBUG) Logger.d(TAG, "dispatchGet time = " + String.valueOf(end) + " ms");
            return result;
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage(), e);
            throw new IOException();
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Все очень просто - шлем запрос на получение данных, создав connection выполняем запрос
     * Если запрос увенчался успехом возвращаем InputStream для стрима.
     */
    @Override
    public InputStream getStream(URI pUri) throws NetworkStateException, IOException, NotValidAuthTokenException
    {
        /** Шлем запрос на получение данных*/
        HttpURLConnection connection = (HttpURLConnection) pUri.toURL().openConnection();
        // Unlike the other two methods, this one does not disconnect, because the returned stream
        // is read after the method returns.
        connection.setRequestMethod("GET");

        /** Выполняем запрос через execute*/
        connection = execute(connection, null);
        /** Возвращаем InputStream для стрима.*/
        return connection.getInputStream();
    }

    /**
     * Sends data as a JSON body by POST and returns the response body, read as dispatchGet reads it.
     */
    @Override
    public String dispatchPost(URI pURI, String data) throws NetworkStateException, IOException, NotValidAuthTokenException
    {
        HttpURLConnection connection = (HttpURLConnection) pURI.toURL().openConnection();
        try {
            connection.setRequestMethod("POST");
            // Must be set before execute calls getOutputStream to write the body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // execute writes data after connecting, and the response is read fully before the
            // finally block disconnects.
            return getString(execute(connection, data));
        } finally {
            connection.disconnect();
        }
    }
}
