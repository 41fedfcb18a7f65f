/*
 * Wraps two remote calls, user login and fetching a station's playlist, as JSON posts through the
 * inherited postJson, which gets the reply type to parse into, the remote method name, the request
 * body and the credentials provider. The three overrides supply the scheme, host and path of the
 * endpoint these posts go to.
 */
package com.telvitor.plugin.pandora.api;

import com.google.gson.Gson;
import com.telvitor.plugin.pandora.storage.CredentialsProvider;

class SecuredApiService extends BaseApiService {

    SecuredApiService(Gson gson) {
        super(gson);
    }

    public PandoraResponse<UserResult> loginUser(final UserAuthRequest request,
                                                 final CredentialsProvider credentialsProvider) {
        return postJson(UserResult.class, "auth.userLogin", request, credentialsProvider);
    }

    public PandoraResponse<PlaylistResult> fetchStationPlaylist(final StationPlaylistRequest request,
                                                                final CredentialsProvider credentialsProvider) {
        return postJson(PlaylistResult.class, "station.getPlaylist", request, credentialsProvider);
    }

    @Override
    String getHost() {
        return "tuner.pandora.com";
    }

    @Override
    String getScheme() {
        return "https";
    }

    @Override
    String getPath() {
        return "services/json/";
    }
}
