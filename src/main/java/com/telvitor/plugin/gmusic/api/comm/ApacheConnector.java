/*
 * Sends authenticated GET and POST requests through one shared Apache HTTP client and cookie
 * context, and returns bodies as UTF-8 strings or as raw streams. Each public call goes through
 * execute. It asks for compressed responses and has adjustAddress attach the Authorization header,
 * fetching a token on first use if none was given. Any non-200 status becomes a local broadcast
 * plus a NetworkStateException, and gzip or deflate bodies are wrapped in a decompressing stream.
 * The token stays in a field once set, so later requests reuse it.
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

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ApacheConnector implements IGoogleHttpClient {

    public static final String TAG = ApacheConnector.class.getSimpleName();
    private final HttpClient mHttpClient;
    private final HttpContext mLocalContext;
    private final Context mContext;

    /**
     * Null means the next request fetches a token; this class never clears it once it is set.
     */
    private String mAuthorizationToken = null;

    public ApacheConnector(Context context, String token) {
        mContext = context;
        HttpParams httpParams = new BasicHttpParams();
        httpParams.removeParameter(HTTP.USER_AGENT);
        httpParams.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The thread-safe connection manager lets calls from several threads share the client;
        // only dispatchGet is synchronized.
        mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, schemeRegistry), httpParams);
        CookieStore cookieStore = new BasicCookieStore();
        mLocalContext = new BasicHttpContext();
        // Every request runs in a child of this one context, so cookies from one response are sent
        // on later requests.
        mLocalContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        mAuthorizationToken = token;
    }

    /**
     * Sets the target, makes sure a token exists and adds the GoogleLogin header; if the fetch
     * also yields null, nothing is sent and NotValidAuthTokenException is thrown.
     */
    private HttpRequestBase adjustAddress(URI uri, HttpRequestBase method) throws NotValidAuthTokenException {
        method.setURI(uri);
        if (mAuthorizationToken == null) {
            mAuthorizationToken = getTokenByGoogleAccount();
            Logger.e(TAG, "authToken= " + (mAuthorizationToken == null ? "null" : "<hidden>"));
        }
        if (mAuthorizationToken == null) {
            throw new NotValidAuthTokenException("[AuthToken] token is Null");
        }

        method.addHeader("Authorization", String.format("GoogleLogin auth=%1$s", mAuthorizationToken));
        // Only mplay URLs get device headers: the android_id from Gservices (0 if absent) and a
        // new random hex logging ID on each request.
        if (uri.toString().startsWith("https://android.clients.google.com/music/mplay")) {
            method.addHeader("X-Device-ID", String.valueOf(Gservices.getLong(mContext.getContentResolver(), "android_id", 0L)));
            method.addHeader("X-Device-Logging-ID", Long.toHexString(Math.abs(new SecureRandom().nextLong())));
        }
        return method;
    }

    private HttpResponse execute(URI uri, HttpRequestBase method) throws NetworkStateException, NotValidAuthTokenException, IOException {
        // Compression is skipped only when the URI contains both substrings; a URI with "mplay"
        // alone still asks for gzip or deflate.
        if (!(uri.toString().contains("devicemanagementinfo") && uri.toString().contains("mplay")))
            method.addHeader("Accept-Encoding", "gzip, deflate");

        // A fresh child context per request finds the shared cookie store through its parent, so
        // cookies persist while per-request attributes do not.
        HttpResponse response = mHttpClient.execute(adjustAddress(uri, method), new BasicHttpContext(mLocalContext));
        int statusCode = response.getStatusLine().getStatusCode();
        // Any status other than exactly 200 is an error, so 204 or 206 also throw here.
        if (statusCode != 200) {
            // Consume the error body before reporting the status
            EntityUtils.toString(response.getEntity());
            Intent intent = new Intent();
            intent.setAction("com.telvitor.plugin.gmusic.api.interfaces.NetworkStatusCode");
            intent.putExtra("statusCode", statusCode);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            throw new NetworkStateException(statusCode, "Status code " + statusCode + " not supported");
        }
        // A response without an entity has no encoding to inspect and is returned unwrapped.
        Header encoding = response.getEntity() == null ? null : response.getEntity().getContentEncoding();
        if (encoding != null) {
            // Trimming and lowercasing make a header such as " GZIP" match.
            final String value = encoding.getValue().trim().toLowerCase(Locale.US);
            if (value.equals("gzip") || value.equals("deflate")) {
                response.setEntity(new HttpEntityWrapper(response.getEntity()) {
                    @Override
                    public InputStream getContent() throws IOException {
                        InputStream in = wrappedEntity.getContent();
                        // Each call wraps a new decompressor around the wrapped entity's content,
                        // chosen from the value captured when the response arrived.
                        return value.equals("gzip") ? new GZIPInputStream(in) : new InflaterInputStream(in);
                    }

                    @Override
                    public long getContentLength() {
                        // The decompressed size is unknown, and the original Content-Length counts
                        // compressed bytes, so -1 is reported.
                        return -1;
                    }
                });
            }
        }
        return response;
    }

    /**
     * May return null; adjustAddress turns that into NotValidAuthTokenException.
     */
    private String getTokenByGoogleAccount() {
        return new UtilsAuthPref(mContext).updateToken();
    }

    @Override
    public final synchronized String dispatchGet(URI uri) throws NetworkStateException, IOException, NotValidAuthTokenException {
        String out;
        if (!Logger.DEBUG) {
            out = EntityUtils.toString(
                    execute(uri, new HttpGet()).getEntity(), HTTP.UTF_8);
        } else {
            long queryTime = System.currentTimeMillis();
            out = EntityUtils.toString(
                    execute(uri, new HttpGet()).getEntity(), HTTP.UTF_8);
            queryTime = System.currentTimeMillis() - queryTime;
            Logger.d(TAG, "dispatchGet time = " + String.valueOf(queryTime) + " ms");
        }
        return out;
    }

    @Override
    public String dispatchPost(URI uri, String data) throws IOException, NetworkStateException, NotValidAuthTokenException {
        // The body is sent as UTF-8 JSON; unlike dispatchGet this method is not synchronized.
        HttpPost post = new HttpPost();
        post.setEntity(new StringEntity(data, HTTP.UTF_8));
        post.setHeader("Content-Type", "application/json");
        String rv = EntityUtils.toString(
                execute(uri, post).getEntity(), HTTP.UTF_8);

        // The body is always read in full, which frees the connection.
        return rv;
    }

    @Override
    public InputStream getStream(URI uri) throws NetworkStateException, IOException, NotValidAuthTokenException {
        // The stream is already decompressed when needed; the connection stays in use until the
        // caller reads to the end or closes the stream.
        return execute(uri, new HttpGet()).getEntity().getContent();
    }
}
