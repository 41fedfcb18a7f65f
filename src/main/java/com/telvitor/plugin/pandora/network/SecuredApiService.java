/*
 * Extends the base service with a fixed https scheme, host and JSON path, and offers two calls:
 * user login and playlist loading. Each call hands the inherited requestPost the result class to
 * expect, a remote method name, the request and the credentials, and returns the wrapped response
 * it produces. The three overrides are the only place these address parts are set for this
 * service.
 */
package com.telvitor.plugin.pandora.network;

import com.google.gson.Gson;
import com.telvitor.plugin.pandora.storage.CredentialsProvider;

class SecuredApiService extends BaseApiService {
    private static final String SCHEME = "https";
    private static final String HOST = "tuner.pandora.com";
    private static final String SEGMENTS = "services/json/";

    /**
     * Remote method names passed to requestPost; each public call uses exactly one.
     */
    private static final String METHOD_USER_LOGIN = "auth.userLogin";
    private static final String METHOD_GET_PLAYLIST = "station.getPlaylist";

    SecuredApiService(Gson gson) {
        super(gson);
    }

    @Override
    String getScheme() {
        return SCHEME;
    }

    @Override
    String getHost() {
        return HOST;
    }

    @Override
    String getSegments() {
        return SEGMENTS;
    }

    public PandoraResponse<UserResult> userLogin(UserAuthRequest request, CredentialsProvider credentials) {
        return requestPost(UserResult.class, METHOD_USER_LOGIN, request, credentials);
    }

    public PandoraResponse<PlaylistResult> loadPlaylist(StationPlaylistRequest request, CredentialsProvider credentials) {
        return requestPost(PlaylistResult.class, METHOD_GET_PLAYLIST, request, credentials);
    }
}
