/*
 * Supplies the scheme, host and path segment that the base service uses to build requests, and
 * maps each operation to one remote JSON method name. Every wrapper makes a single requestPost
 * call with its method name, the request body, the provider and the result class Gson should
 * decode into. The wrappers do no error handling of their own: the PandoraResponse is returned as
 * is, and PandoraNetworkService checks its state and handles retries. Partner login is the only
 * call made without a credentials provider.
 */
package com.telvitor.plugin.pandora.network;

import com.google.gson.Gson;
import com.telvitor.plugin.pandora.storage.CredentialsProvider;

class PublicApiService extends BaseApiService {

    private static final String HOST = "tuner.pandora.com";
    private static final String SCHEME = "https";
    /**
     * Path segment handed to the base service through getSegments.
     */
    private static final String SEGMENTS = "services/json/";

    /**
     * Remote method names. Each one is used by exactly one wrapper below.
     */
    private static final String METHOD_PARTNER_LOGIN = "auth.partnerLogin";
    private static final String METHOD_MUSIC_CATALOG = "browse.getMusicCatalog";
    private static final String METHOD_GET_STATION_LIST = "user.getStationList";
    private static final String METHOD_ADD_FEEDBACK = "station.addFeedback";
    private static final String METHOD_ASSOCIATE_DEVICE = "user.associateDevice";
    private static final String METHOD_AUDIO_PLAYBACK_INFO = "onDemand.getAudioPlaybackInfo";
    private static final String METHOD_CREATE_STATION = "station.createStation";
    private static final String METHOD_SEARCH = "music.search";
    /**
     * Backs removeStation even though the remote name says delete.
     */
    private static final String METHOD_DELETE_STATION = "station.deleteStation";

    PublicApiService(final Gson gson) {
        super(gson);
    }

    /**
     * These three overrides only return the constants above. How they are joined into an address
     * is decided in BaseApiService.
     */
    @Override
    String getHost() {
        return HOST;
    }

    @Override
    String getScheme() {
        return SCHEME;
    }

    @Override
    String getSegments() {
        return SEGMENTS;
    }

    /**
     * Decodes into RateTrackResult, which PandoraNetworkService.addFeedback discards.
     */
    public PandoraResponse<RateTrackResult> addFeedback(final RateTrackRequest request, final CredentialsProvider credentialsProvider) {
        return requestPost(RateTrackResult.class, METHOD_ADD_FEEDBACK, request, credentialsProvider);
    }

    public PandoraResponse<EmptyResponse> associateDevice(final DeviceRequest request, final CredentialsProvider credentialsProvider) {
        return requestPost(EmptyResponse.class, METHOD_ASSOCIATE_DEVICE, request, credentialsProvider);
    }

    public PandoraResponse<CreateStationResult> createStation(final CreateStationRequest request,
                                                              final CredentialsProvider credentialsProvider) {
        return requestPost(CreateStationResult.class, METHOD_CREATE_STATION, request, credentialsProvider);
    }

    public PandoraResponse<PlaybackInfo> getAudioPlaybackInfo(final AudioPlaybackInfoRequest request,
                                                              final CredentialsProvider credentialsProvider) {
        return requestPost(PlaybackInfo.class, METHOD_AUDIO_PLAYBACK_INFO, request, credentialsProvider);
    }

    public PandoraResponse<MusicCatalogResult> getMusicCatalog(final MusicCatalogRequest request,
                                                               final CredentialsProvider credentialsProvider) {
        return requestPost(MusicCatalogResult.class, METHOD_MUSIC_CATALOG, request, credentialsProvider);
    }

    public PandoraResponse<StationsResult> getStationList(final StationsRequest request,
                                                          final CredentialsProvider credentialsProvider) {
        return requestPost(StationsResult.class, METHOD_GET_STATION_LIST, request, credentialsProvider);
    }

    /**
     * Sends no credentials provider. authDevice calls this before the provider has received any
     * partner result.
     */
    public PandoraResponse<PartnerResult> partnerLogin(final PartnerAuthRequest authRequest) {
        return requestPost(PartnerResult.class, METHOD_PARTNER_LOGIN, authRequest, null);
    }

    /**
     * Decodes into EmptyResponse, since only the response state matters to the caller.
     */
    public PandoraResponse<EmptyResponse> removeStation(final StationRequest request,
                                                final CredentialsProvider credentialsProvider) {
        return requestPost(EmptyResponse.class, METHOD_DELETE_STATION, request, credentialsProvider);
    }

    /**
     * Song and artist lists in the decoded SearchResult may be null. parseSearch checks both.
     */
    public PandoraResponse<SearchResult> search(final SearchRequest request,
                                                       final CredentialsProvider credentialsProvider) {
        return requestPost(SearchResult.class, METHOD_SEARCH, request, credentialsProvider);
    }
}
