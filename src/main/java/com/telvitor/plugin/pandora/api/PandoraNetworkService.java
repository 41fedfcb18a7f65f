/*
 * Wraps the public and secured API services behind one method per remote call and turns their
 * responses into the plugin's item types. Each public method hands execute an anonymous
 * RequestCommand that builds its request from the CredentialsProvider's current token and server
 * time. execute runs the command, and on an invalid-auth-token failure calls ensureAuthenticated
 * to redo partner and device login, then runs the same command once more. Results then pass
 * through static converters that flatten search, station, catalog, playlist and playback
 * responses. The last authentication time and its lock are the only mutable state, and every
 * caller of this instance shares them.
 */
package com.telvitor.plugin.pandora.api;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.category.ModuleType;
import com.telvitor.plugin.pandora.category.PandoraBasePlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraCatalogCategoryItem;
import com.telvitor.plugin.pandora.category.PandoraCover;
import com.telvitor.plugin.pandora.category.PandoraSearchItem;
import com.telvitor.plugin.pandora.category.PandoraSourceItem;
import com.telvitor.plugin.pandora.category.PandoraStationItem;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.exceptions.ApiError;
import com.telvitor.plugin.pandora.exceptions.PandoraApiException;
import com.telvitor.plugin.pandora.exceptions.PandoraException;
import com.telvitor.plugin.pandora.storage.AccountsStorage;
import com.telvitor.plugin.pandora.storage.CredentialsProvider;
import com.telvitor.plugin.pandora.utils.TransformUtils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.SneakyThrows;

public class PandoraNetworkService {

    /**
     * A deferred API call. execute may invoke request() twice, so each implementation builds a
     * fresh request from the provider on every call; this lets the retry pick up the token and
     * server time that a re-authentication stored in between.
     */
    private interface RequestCommand<T> {

        PandoraResponse<T> request();
    }

    /**
     * publicApi carries most calls, while securedApi handles user login and the playlist fetch.
     */
    private final PublicApiService publicApi;
    private final SecuredApiService securedApi;

    /**
     * Milliseconds of the last successful re-authentication. Because it starts at 0, the first
     * invalid-token failure always re-authenticates. It is set only on success, so a failed
     * attempt does not start the one-minute window.
     */
    private long lastAuthTime = 0;
    /**
     * Serializes re-authentication so that concurrent invalid-token failures lead to a single
     * login sequence.
     */
    private final Object authLock = new Object();


    public PandoraNetworkService() {
        // Plain Gson handed to the encrypted-request adapter factory, separate from the typed
        // instance that the factory is registered in.
        final Gson gson = new Gson();
        // Shared by both services. ModuleType and PandoraType values in JSON go through custom
        // deserializers, so an unrecognized type code becomes PandoraType.UNKNOWN.
        final Gson typedGson = new GsonBuilder()
                .registerTypeAdapterFactory(new EncryptedRequestAdaptersFactory(gson))
                .registerTypeAdapter(ModuleType.class, new CatalogModuleDeserializer())
                .registerTypeAdapter(PandoraType.class, new PandoraTypeDeserializer())
                .create();
        publicApi = new PublicApiService(typedGson);
        securedApi = new SecuredApiService(typedGson);
    }


    public List<PandoraSourceItem> search(final String searchText, final CredentialsProvider provider) throws PandoraException {
        // Songs and artists are merged and sorted by score before conversion; genre stations in
        // the result are dropped.
        return toSearchItems(execute(provider, new RequestCommand<SearchResult>() {
            @Override
            public PandoraResponse<SearchResult> request() {
                // This constructor takes the token before the server time, the reverse of most
                // request constructors used in this class.
                final SearchRequest request = new SearchRequest(
                        provider.getAuthTokenOverride(),
                        provider.getServerTime(),
                        searchText);
                return publicApi.searchMusic(request, provider);
            }
        }));
    }

    // Re-authenticates the partner and the device at most once a minute
    private boolean ensureAuthenticated(final CredentialsProvider provider) throws PandoraApiException {
        boolean result;
        // Fast path without the lock. The window is 60 * 1000 = 60000 ms, so a failure 45 s after
        // the last login returns true, and execute retries with the existing credentials.
        if (System.currentTimeMillis() - lastAuthTime <= 60 * 1000) {
            return true;
        }
        synchronized (authLock) {
            // Rechecked under the lock so that threads queued behind a login that just finished
            // skip a second one.
            if (System.currentTimeMillis() - lastAuthTime <= 60 * 1000) {
                return true;
            }

            // Partner login runs first because the device login below is built from the partner
            // auth token that the provider receives here.
            final PandoraResponse<PartnerResult> partnerResponse =
                    publicApi.partnerLogin(AccountsStorage.createPartnerAuthRequest());

            if (PandoraResponse.ResponseState.ok != partnerResponse.getStat()) {
                throw new PandoraApiException(partnerResponse.getMessage(), partnerResponse.getCode());
            }

            try {
                // The provider absorbs the partner result. A GeneralSecurityException is logged
                // and reported as false, which makes execute throw the first failed response.
                provider.onPartnerLogin(partnerResponse.getResult());
            } catch (GeneralSecurityException e) {
                PandoraLogger.logThrowable(e);
                return false;
            }

            // The override is cleared before the device login, in the same order that userLogin
            // and deviceLogin use.
            provider.clearAuthTokenOverride();

            final UserAuthRequest request = UserAuthRequest.buildDeviceAuth(
                    provider.getDeviceId(),
                    null,
                    provider.getPartnerAuthToken(),
                    provider.getServerTime());
            final PandoraResponse<UserResult> userResponse = securedApi.loginUser(request, provider);
            result = PandoraResponse.ResponseState.ok == userResponse.getStat();

            // Only a successful device login updates the provider and starts the one-minute
            // window. Any other stat throws with the server's message and code.
            if (result) {
                provider.onUserLogin(userResponse.getResult());
                lastAuthTime = System.currentTimeMillis();
            } else {
                throw new PandoraApiException(userResponse.getMessage(), userResponse.getCode());
            }
            return result;
        }
    }

    /**
     * Runs through execute like the other calls but with a null provider; the caller supplies the
     * complete request.
     */
    public PartnerResult partnerLogin(final PartnerAuthRequest request) throws PandoraException {
        return execute(null, new RequestCommand<PartnerResult>() {
            @Override
            public PandoraResponse<PartnerResult> request() {
                return publicApi.partnerLogin(request);
            }
        });
    }

    public List<PandoraStationItem> getStations(final CredentialsProvider provider) throws PandoraException {
        return toStationItems(execute(provider, new RequestCommand<StationsResult>() {
            @Override
            public PandoraResponse<StationsResult> request() {
                final StationsRequest request =
                        new StationsRequest(provider.getAuthTokenOverride(), provider.getServerTime());
                return publicApi.getStationList(request, provider);
            }
        }));
    }

    public UserResult userLogin(final CharSequence username, final CharSequence password,
                                final CredentialsProvider provider) throws PandoraException {
        // The override is cleared before the command is created. The login request carries the
        // partner token and server time from the provider.
        provider.clearAuthTokenOverride();
        return execute(provider, new RequestCommand<UserResult>() {
            @Override
            public PandoraResponse<UserResult> request() {
                final UserAuthRequest request =
                        new UserAuthRequest(username, password,
                                provider.getPartnerAuthToken(), provider.getServerTime());
                return securedApi.loginUser(request, provider);
            }
        });
    }

    public UserResult deviceLogin(final CredentialsProvider provider) throws PandoraException {
        // This is the same device login that ensureAuthenticated performs, but without the partner
        // step or the one-minute bookkeeping, and the UserResult is returned instead of handed to
        // the provider.
        provider.clearAuthTokenOverride();
        return execute(provider, new RequestCommand<UserResult>() {
            @Override
            public PandoraResponse<UserResult> request() {
                final UserAuthRequest request =
                        UserAuthRequest.buildDeviceAuth(provider.getDeviceId(),
                                null,
                                provider.getPartnerAuthToken(), provider.getServerTime());
                return securedApi.loginUser(request, provider);
            }
        });
    }

    public void deleteStation(final String stationToken, final CredentialsProvider provider) throws PandoraException {
        // The EmptyResponse result is discarded; a fail stat surfaces as a PandoraApiException
        // from execute.
        execute(provider, new RequestCommand<EmptyResponse>() {
            @Override
            public PandoraResponse<EmptyResponse> request() {
                final StationRequest request = new StationRequest(provider.getAuthTokenOverride(),
                        provider.getServerTime(), stationToken);
                return publicApi.deleteStation(request, provider);
            }
        });
    }


    /**
     * Converts the stations of one category. A null station list gives an empty list, never null.
     */
    private static List<PandoraSourceItem> toSourceItems(final Category category, final ModuleType type) {
        List<PandoraSourceItem> listItems = new ArrayList<>();
        List<Source> stationList = category.getStations();
        if (stationList != null) {
            for (Source item : stationList) {
                listItems.add(toSourceItem(item, type));
            }
        }
        return listItems;
    }

    /**
     * The first element pairs each category that has stations and an id with its stations. The
     * second holds the catalog's loose stations followed by the result's top-level sources. Every
     * item is tagged with the requested type.
     */
    public Pair<List<Pair<PandoraCatalogCategoryItem, List<PandoraSourceItem>>>, List<PandoraSourceItem>>
    getMusicCatalog(final ModuleType type, final CredentialsProvider provider) throws PandoraException {
        return toCatalogResultItems(execute(provider, new RequestCommand<MusicCatalogResult>() {
            @Override
            public PandoraResponse<MusicCatalogResult> request() {
                // Server time comes before the token here, and the module id is taken from the
                // requested type.
                final MusicCatalogRequest request = new MusicCatalogRequest(provider.getServerTime(),
                        provider.getAuthTokenOverride(), type.getModuleId());
                return publicApi.getMusicCatalog(request, provider);
            }
        }), type);
    }

    /**
     * The device id sent comes from the argument, not from provider.getDeviceId().
     */
    public void associateDevice(final String deviceId, final CredentialsProvider provider) throws PandoraException {
        execute(provider, new RequestCommand<EmptyResponse>() {
            @Override
            public PandoraResponse<EmptyResponse> request() {
                final DeviceRequest request = new DeviceRequest(provider.getServerTime(),
                        provider.getAuthTokenOverride(), deviceId);
                return publicApi.associateDevice(request, provider);
            }
        });
    }

    /**
     * Returns the first mp3 stream, checking from high to low quality, or null when none of the
     * three is mp3.
     */
    public String getPlaybackUrl(final PandoraTrackItem track, final CredentialsProvider provider) throws PandoraException {
        return pickMp3Url(execute(provider, new RequestCommand<PlaybackInfo>() {
            @Override
            public PandoraResponse<PlaybackInfo> request() {
                final AudioPlaybackInfoRequest request
                        = new AudioPlaybackInfoRequest(provider.getServerTime(), provider.getAuthTokenOverride(),
                        provider.getDeviceId(), track.getPandoraId(), track.getURL());
                return publicApi.getAudioPlaybackInfo(request, provider);
            }
        }));
    }

    /**
     * The RateTrackResult is ignored; callers only learn success or failure through execute.
     */
    public void rateTrack(final String trackToken, final String stationToken, final boolean isPositive,
                          final CredentialsProvider provider) throws PandoraException {
        execute(provider, new RequestCommand<RateTrackResult>() {
            @Override
            public PandoraResponse<RateTrackResult> request() {
                final RateTrackRequest request = new RateTrackRequest(provider.getServerTime(),
                        provider.getAuthTokenOverride(), stationToken, trackToken, isPositive);
                return publicApi.addFeedback(request, provider);
            }
        });
    }

    public PandoraStationItem createStation(final String token, final PandoraSearchItem.Type type,
                                            final String name, final CredentialsProvider provider) throws PandoraException {
        return toCreatedStationItem(execute(provider, new RequestCommand<CreateStationResult>() {
            @Override
            public PandoraResponse<CreateStationResult> request() {
                // A null type is sent as null; otherwise the enum constant's name() string is sent
                // as is.
                final CreateStationRequest request = new CreateStationRequest(
                        provider.getAuthTokenOverride(), provider.getServerTime(),
                        token, name, type != null ? type.name() : null);
                return publicApi.createStation(request, provider);
            }
        }));
    }

    public List<PandoraTrackItem> getPlaylist(final PandoraBasePlaylistItem playlist, final CredentialsProvider provider) throws PandoraException {
        return toTrackItems(execute(provider, new RequestCommand<PlaylistResult>() {
            @Override
            public PandoraResponse<PlaylistResult> request() {
                final StationPlaylistRequest request =
                        new StationPlaylistRequest(provider.getServerTime(), provider.getAuthTokenOverride(),
                                playlist.getStationToken());
                // The playlist fetch goes through the secured service. Only the station token is
                // taken from the playlist item.
                return securedApi.fetchStationPlaylist(request, provider);
            }
        }));
    }


    private static List<PandoraSourceItem> toSearchItems(final SearchResult result) {
        // A null result, or one with neither songs nor artists, yields an empty list.
        final List<SearchItem> searchItems = new ArrayList<>();
        if (result != null) {
            if (result.getSongs() != null) {
                searchItems.addAll(result.getSongs());
            }
            if (result.getArtists() != null) {
                searchItems.addAll(result.getArtists());
            }
        }

        // Sorts in descending order of score. For example, compare(90, 40) returns 40 - 90 = -50,
        // so 90 comes first. Collections.sort is stable, so on equal scores songs stay ahead of
        // artists because they were added first.
        Collections.sort(searchItems, new Comparator<SearchItem>() {
            @Override
            public int compare(final SearchItem lhs, final SearchItem rhs) {
                return rhs.getScore() - lhs.getScore();
            }
        });

        final List<PandoraSourceItem> sourceItems = new ArrayList<>();
        for (final SearchItem item : searchItems) {
            final PandoraSourceItem sourceItem = toSearchSourceItem(item);
            sourceItems.add(sourceItem);
        }
        return sourceItems;
    }

    private static PandoraSourceItem toSearchSourceItem(final SearchItem item) {
        // Only the type, music token, song name and artist name come from the search item; every
        // other argument is a fixed constant or null.
        return new PandoraSourceItem(
                -1,
                null,
                item.getType(),
                item.getMusicToken(),
                null,
                item.getSongName(),
                item.getArtistName(),
                -6L,
                null,
                -6);
    }

    // ------------------------ STATIONS ------------------------ //

    private static List<PandoraStationItem> toStationItems(final StationsResult result) {
        // Stations keep the order in which the server listed them.
        final List<PandoraStationItem> stationItems = new ArrayList<>();
        for (final Station item : result.getStations()) {
            final PandoraStationItem sourceItem = toStationItem(item);
            stationItems.add(sourceItem);
        }
        return stationItems;
    }

    private static PandoraStationItem toStationItem(final Station item) {
        // The station id, name, art, token and allowDelete come from the station; the first two
        // arguments are fixed.
        return new PandoraStationItem(
                0,
                -1,
                item.getStationId(),
                item.getStationName(),
                PandoraCover.create(item.getArtUrl()),
                item.getStationToken(),
                item.allowDelete);
    }

    private static PandoraStationItem toCreatedStationItem(final CreateStationResult result) {
        // Wraps the creation result in a Station so it shares toStationItem's mapping. The empty
        // fifth argument is not read by toStationItem.
        return toStationItem(new Station(
                result.getStationId(),
                result.getStationToken(),
                result.getStationName(),
                result.getArtUrl(),
                "",
                result.allowDelete));
    }

    // -------------------------- TRACKS  ------------------------ //

    private static List<PandoraTrackItem> toTrackItems(final PlaylistResult result) {
        final List<PandoraTrackItem> trackItems = new ArrayList<>();
        final List<Track> items = result.getItems();

        if (items != null) {
            for (final Track item : items) {
                // TextUtils.isEmpty covers both null and "", so items without a pandora id never
                // become tracks and the rest keep their order.
                if (TextUtils.isEmpty(item.getPandoraId())) {
                    continue;
                }

                final PandoraTrackItem trackItem = toTrackItem(item);

                trackItems.add(trackItem);
            }
        }

        return trackItems;
    }

    private static PandoraTrackItem toTrackItem(final Track item) {
        // The track key is derived from both the pandora id and the track token, so the same song
        // under two tokens gets two keys.
        final PandoraTrackItem trackItem = PandoraTrackItem.create(-1,
                item.getAdditionalAudioUrl(),
                item.getSongName(),
                item.getPandoraId(),
                item.getTrackToken(),
                TransformUtils.buildTrackKey(item.getPandoraId(), item.getTrackToken()),
                PandoraCover.create(item.getAlbumArtUrl()), false, false);
        trackItem.setAlbum(item.getAlbumName());
        trackItem.setArtist(item.getArtistName());
        // Treats the track length as seconds, so 215 becomes 215000 ms; the 1000L literal makes
        // the product a long.
        trackItem.setDuration(item.getTrackLength() * 1000L);
        return trackItem;
    }

    private static Pair<List<Pair<PandoraCatalogCategoryItem, List<PandoraSourceItem>>>, List<PandoraSourceItem>>
    toCatalogResultItems(final MusicCatalogResult result, final ModuleType type) {
        final Pair<List<Pair<PandoraCatalogCategoryItem, List<PandoraSourceItem>>>,
                List<PandoraSourceItem>> pair = toCatalogItems(result.getCatalog(), type);

        List<PandoraSourceItem> sources = new ArrayList<>();
        List<Source> sourceList = result.getSources();
        if (sourceList != null) {
            for (Source source : sourceList) {
                sources.add(toSourceItem(source, type));
            }
        }

        // Appends into the mutable list that toCatalogItems created, so catalog stations come
        // before top-level sources.
        pair.second.addAll(sources);

        return pair;
    }

    private static Pair<List<Pair<PandoraCatalogCategoryItem, List<PandoraSourceItem>>>, List<PandoraSourceItem>>
    toCatalogItems(final Catalog result, final ModuleType type) {

        final List<Pair<PandoraCatalogCategoryItem, List<PandoraSourceItem>>> listCategories =
                new ArrayList<>();

        if (result.getCategories() != null) {
            for (Category item : result.getCategories()) {
                // A category is kept only if it has a positive station count and a non-empty id.
                // For example, a count of 0 drops it even when its station list has entries.
                if (item.getStationCount() > 0 && !TextUtils.isEmpty(item.getCategoryId())) {
                    final PandoraCatalogCategoryItem catalogCategoryItem =
                            toCategoryItem(item, type);
                    listCategories.add(Pair.create(catalogCategoryItem,
                            toSourceItems(item, type)));
                }
            }
        }

        // Stations that sit directly in the catalog, outside any category.
        final List<PandoraSourceItem> listItems = new ArrayList<>();
        List<Source> stationList = result.getStations();
        if (stationList != null) {
            for (Source item : stationList) {
                final PandoraSourceItem sourceItem = toSourceItem(item, type);
                listItems.add(sourceItem);
            }
        }

        return Pair.create(listCategories, listItems);
    }

    private static PandoraCatalogCategoryItem toCategoryItem(final Category item, final ModuleType type) {
        return new PandoraCatalogCategoryItem(-1,
                type,
                item.getCategoryId(),
                item.getTitle(),
                item.getArtUrl(),
                null);
    }

    private static PandoraSourceItem toSourceItem(final Source item, final ModuleType type) {
        // The source's description fills the slot that search items fill with the artist name;
        // listener count, cover and track count come from the source.
        return new PandoraSourceItem(-1,
                type,
                null,
                item.getMusicToken(),
                item.getPandoraId(),
                item.getName(),
                item.getDescription(),
                item.getListenerCount(),
                PandoraCover.create(item.getArtUrl()),
                item.getNumOfTracks());
    }

    private static String pickMp3Url(final PlaybackInfo result) {
        final AudioUrlMap audioUrlMap = result.getAudioUrlMap();

        final AudioSource highQuality = audioUrlMap.getHighQuality();
        // TextUtils.equals is null-safe and case-sensitive. For example, a high-quality "aac"
        // stream with a medium-quality "mp3" stream returns the medium URL.
        if (TextUtils.equals(highQuality.getEncoding(), "mp3")) {
            return highQuality.getAudioUrl();
        }

        final AudioSource mediumQuality = audioUrlMap.getMediumQuality();
        if (TextUtils.equals(mediumQuality.getEncoding(), "mp3")) {
            return mediumQuality.getAudioUrl();
        }

        final AudioSource lowQuality = audioUrlMap.getLowQuality();
        if (TextUtils.equals(lowQuality.getEncoding(), "mp3")) {
            return lowQuality.getAudioUrl();
        }

        return null;
    }

    @SneakyThrows
    private <T> T execute(final CredentialsProvider provider, final RequestCommand<T> command) {
        PandoraResponse<T> response = command.request();
        // Any stat other than fail returns the result as is.
        if (PandoraResponse.ResponseState.fail == response.getStat()) {
            // Only the invalid-auth-token code triggers re-authentication, and there is at most
            // one retry; other codes throw straight away.
            if (response.getCode() == ApiError.InvalidAuthToken.getCode() &&
                    ensureAuthenticated(provider)) {
                // The command rebuilds its request, so the retry carries the refreshed token and
                // server time.
                response = command.request();
                if (PandoraResponse.ResponseState.ok == response.getStat()) {
                    return response.getResult();
                }
            }

            // Reached when the retry also fails, in which case the retry's code and message are
            // reported, or when re-authentication returned false, in which case the first
            // response's are.
            PandoraLogger.logWarning(PandoraNetworkService.class.getName(),
                    "Pandora API error: " + response.getCode());
            throw new PandoraApiException(response.getMessage(), response.getCode());
        }
        return response.getResult();
    }
}
