/*
 * Sends bearer-authenticated HTTP requests through one shared Apache HttpClient and returns each
 * response body as a UTF-8 string. Each dispatch method builds a request of its verb, sets headers
 * and any JSON body, then hands it to execute. Execute reads the user token from SpotifyAuth, adds
 * the Authorization header, points the request at the URI and runs it. It raises
 * NetworkStateException carrying the status for any code other than 200 or 201, and raises one
 * with 401 before any network call when the token is empty.
 */
package com.telvitor.plugin.spotify.api.comm;

import android.content.Context;
import android.util.Base64;

import com.telvitor.plugin.spotify.SpotifyAuth;
import com.telvitor.plugin.spotify.api.interfaces.ISpotifyHttpClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ApacheConnector implements ISpotifyHttpClient {

	/**
	 * Shared by all calls; its thread-safe connection manager lets requests from different threads
	 * use it at once.
	 */
	private final HttpClient httpClient;

	/**
	 * Only the token-refresh post uses this field; execute creates a fresh BasicHttpContext for
	 * each request instead.
	 */
	private final HttpContext localContext;
	private final Context context;

    public static final String TAG = ApacheConnector.class.getSimpleName();

	public ApacheConnector(Context context) {
		this.context = context;
        HttpParams gMusicParams = new BasicHttpParams();
        gMusicParams.removeParameter(org.apache.http.protocol.HTTP.USER_AGENT);
		// A throwaway DefaultHttpClient supplies its default scheme registry (http on port 80,
		// https on 443) for the thread-safe manager built below.
		ClientConnectionManager connectionManager = (new DefaultHttpClient()).getConnectionManager();
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(
                gMusicParams, connectionManager.getSchemeRegistry()), gMusicParams);
		localContext = new BasicHttpContext();

	}

	private HttpRequestBase adjustAddress(URI uri, HttpRequestBase request) {
		request.setURI(uri);
		return request;
	}

	/**
	 * On an accepted status nothing here consumes the response entity, so the caller must read it;
	 * the dispatch methods turn it into a UTF-8 string.
	 */
	private HttpResponse execute(URI uri, HttpRequestBase request) throws NetworkStateException, IOException {

		String token = SpotifyAuth.getUserToken();
		if (token.isEmpty()) {
			throw new NetworkStateException(HttpStatus.SC_UNAUTHORIZED, "Status code " + HttpStatus.SC_UNAUTHORIZED + " no token provided");
		}
		request.addHeader("Authorization","Bearer "+token);
		HttpContext localContext = new BasicHttpContext();
		HttpResponse response = httpClient.execute(adjustAddress(uri, request), localContext);
        int code = response.getStatusLine().getStatusCode();
        // Only 200 and 201 pass; for example, a 404 raises NetworkStateException(404, "Status code
        // 404 not supported") after the error body is read.
        if (code != HttpStatus.SC_OK && code != HttpStatus.SC_CREATED)
		 {
			// consume the error body before failing
			String readLine = EntityUtils.toString(response.getEntity());
			throw new NetworkStateException( code, "Status code " + code + " not supported");
		}
		return response;
	}

	/**
	 * Builds a form-encoded POST carrying grant_type and refresh_token, with the current user
	 * token as the refresh value, and sends it to the accounts token endpoint with a Basic
	 * credential header.
	 */
	private void refredhToken() throws NetworkStateException, IOException {
		HttpPost request = new HttpPost();
		String token = SpotifyAuth.getUserToken();
	    JSONObject holder = new JSONObject();
	    try {
	    	holder.put("grant_type ", "refresh_token");
	    	holder.put("refresh_token", token);
        }catch (Exception e){

        }
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("grant_type ", "refresh_token"));
		nameValuePairs.add(new BasicNameValuePair("refresh_token", token));
		HttpResponse response;
	
		String json = holder.toString();
		String client = "YOUR_CLIENT_ID";
		String secret = "YOUR_CLIENT_SECRET";
		String base64EncodedCredentials = client + ":" + secret;
		// NO_WRAP keeps Base64 from inserting line breaks, which would split the single-line
		// header value.
		String au = "Basic " + Base64.encodeToString(base64EncodedCredentials.getBytes(), Base64.NO_WRAP);
		
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				request.addHeader("Autorization", au);
		try {
			response = this.httpClient.execute(adjustAddress(new URI("https://accounts.spotify.com/api/token"), request), localContext);
			
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public String dispatchDelete(URI uri, String body) throws NetworkStateException, IOException {
		HttpDeleteWithBody request = new HttpDeleteWithBody();
		StringEntity se = new StringEntity(body, HTTP.UTF_8);
		request.setEntity(se);
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-Type", "application/json");
		return EntityUtils.toString(execute(uri, request).getEntity(), HTTP.UTF_8);
	}

	@Override
	public final synchronized String dispatchGet(URI uri) throws NetworkStateException, IOException {
		return EntityUtils.toString(execute(uri, new HttpGet()).getEntity(), HTTP.UTF_8);

	}
	@Override
    public String dispatchPost(URI uri, String request) throws IOException, NetworkStateException {
		HttpPost post = new HttpPost();
		StringEntity se = new StringEntity(request, HTTP.UTF_8);
        post.setEntity(se);

        post.setHeader("Content-Type", "application/json");
        post.setHeader("Accept", "application/json");
		return EntityUtils.toString(execute(uri, post).getEntity(),HTTP.UTF_8);
	}
	@Override
    public String dispatchPut(URI uri, String accessToken) throws NetworkStateException, IOException {
		HttpPut put = new HttpPut();
        put.setHeader("Content-Type", "application/json");
		return EntityUtils.toString(execute(uri, put).getEntity(),HTTP.UTF_8);
	}
}
