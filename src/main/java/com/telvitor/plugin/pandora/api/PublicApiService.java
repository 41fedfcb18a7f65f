/*
 * Typed calls to the public JSON endpoints. Each method names one remote API method and posts the
 * request through the inherited postJson with the expected result class, using the Gson instance
 * passed to the constructor. PandoraNetworkService calls these methods, wrapping each in its
 * invalid-token retry. The getHost, getScheme and getPath overrides supply the parts of the
 * endpoint location, while user login and the playlist fetch go through the secured service
 * instead.
 */
package com.telvitor.plugin.pandora.api;

import com.google.gson.Gson;
import com.telvitor.plugin.pandora.storage.CredentialsProvider;

class PublicApiService extends BaseApiService {

    PublicApiService(Gson gson) {
        super(gson);
    }

    public PandoraResponse<PartnerResult> partnerLogin(final PartnerAuthRequest request) {
        final String method = "auth.partnerLogin";
        // This is the only call here that passes no provider. ensureAuthenticated also calls it
        // directly, outside execute's retry.
        return postJson(PartnerResult.class, method, request, null);
    }

    public PandoraResponse<StationsResult> getStationList(final StationsRequest request,
                                                          final CredentialsProvider provider) {
        final String method = "user.getStationList";
        // Every other method passes the caller's provider through to postJson along with the
        // request.
        return postJson(StationsResult.class, method, request, provider);
    }

    public PandoraResponse<SearchResult> searchMusic(final SearchRequest request,
                                                     final CredentialsProvider provider) {
        final String method = "music.search";
        return postJson(SearchResult.class, method, request, provider);
    }

    public PandoraResponse<CreateStationResult> createStation(final CreateStationRequest request,
                                                              final CredentialsProvider provider) {
        final String method = "station.createStation";
        return postJson(CreateStationResult.class, method, request, provider);
    }

    public PandoraResponse<EmptyResponse> deleteStation(final StationRequest request,
                                                        final CredentialsProvider provider) {
        final String method = "station.deleteStation";
        // EmptyResponse is used where the caller checks only the stat, as for station deletion and
        // device association.
        return postJson(EmptyResponse.class, method, request, provider);
    }

    public PandoraResponse<RateTrackResult> addFeedback(final RateTrackRequest request,
                                                        final CredentialsProvider provider) {
        final String method = "station.addFeedback";
        return postJson(RateTrackResult.class, method, request, provider);
    }

    public PandoraResponse<EmptyResponse> associateDevice(final DeviceRequest request,
                                                          final CredentialsProvider provider) {
        final String method = "user.associateDevice";
        return postJson(EmptyResponse.class, method, request, provider);
    }

    public PandoraResponse<MusicCatalogResult> getMusicCatalog(final MusicCatalogRequest request,
                                                               final CredentialsProvider provider) {
        final String method = "browse.getMusicCatalog";
        return postJson(MusicCatalogResult.class, method, request, provider);
    }

    public PandoraResponse<PlaybackInfo> getAudioPlaybackInfo(final AudioPlaybackInfoRequest request,
                                                              final CredentialsProvider provider) {
        final String method = "onDemand.getAudioPlaybackInfo";
        // Returns PlaybackInfo, from which getPlaybackUrl picks an mp3 URL.
        return postJson(PlaybackInfo.class, method, request, provider);
    }

    @Override
    String getHost() {
        // Host, scheme and path are kept as separate parts; the path carries a trailing slash and
        // the host carries none.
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
