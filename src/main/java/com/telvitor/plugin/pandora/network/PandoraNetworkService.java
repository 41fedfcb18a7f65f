/*
 * Wraps the remote JSON API in typed methods. Each public method builds its request inside a
 * RequestCommand, runs it through performRequest, and turns the raw result into plugin item types
 * with the static parse helpers. Both API services share one Gson that has the encrypted-request
 * adapter factory and the deserializers for ModuleType and PandoraType. When a call fails with the
 * invalid-auth-token code, performRequest re-authorizes through authDevice (partner login, then
 * device login, both results handed to the CredentialsProvider) and retries the command once.
 * authDevice contacts the server at most once per minute across threads, using mAuthLock and
 * mLatestAuthorization.
 */
package com.telvitor.plugin.pandora.network;

import android.support.annotation.Nullable;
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

public class PandoraNetworkService {

    /**
     * Only this encoding is accepted by getTrackUrl. The comparison uses TextUtils.equals, so it
     * is exact and case-sensitive.
     */
    private static final String MP_3 = "mp3";

    /**
     * performRequest may call request() twice. Every implementation builds its request inside
     * request(), so the retry reads the provider's getters again after authDevice has passed it
     * new login results.
     */
    private interface RequestCommand<T> {
        PandoraResponse<T> request();
    }

    private final PublicApiService mPublicApiService;
    private final SecuredApiService mSecuredApiService;

    /**
     * One minute in milliseconds: the shortest gap allowed between two device re-authorizations.
     */
    private static final int MINUTE = 60 * 1000;
    /**
     * Time of the last fully successful authDevice. It starts at 0, so the first invalid-token
     * failure always triggers a login. It is read once before the lock and again inside it.
     */
    private long mLatestAuthorization = 0;

    /**
     * Serializes the login sequence in authDevice so that concurrent invalid-token failures cause
     * a single partner and device login.
     */
    private final Object mAuthLock = new Object();

    public PandoraNetworkService() {
        Gson gson = new Gson();

        // The encrypted-request factory receives the plain gson above, not this configured
        // instance.
        Gson derializer = new GsonBuilder()
                .registerTypeAdapterFactory(new EncryptedRequestAdaptersFactory(gson))
                .registerTypeAdapter(ModuleType.class, new CatalogModuleDeserializer())
                .registerTypeAdapter(PandoraType.class, new PandoraTypeDeserializer())
                .create();

        mPublicApiService = new PublicApiService(derializer);
        mSecuredApiService = new SecuredApiService(derializer);
    }

    /**
     * Double-checked timing: the outer test avoids taking the lock, and the inner test stops
     * threads that waited on the lock from repeating a login another thread just finished.
     * Example: last authorization at t=0 and a call at t=30000 ms gives 30000 > 60000, which is
     * false, so nothing is sent and true is returned. performRequest then retries with the
     * existing tokens. It returns false only when onPartnerLoaded throws GeneralSecurityException.
     * A non-ok API response throws PandoraApiException instead.
     */
    private boolean authDevice(CredentialsProvider credentialsProvider) throws PandoraApiException {
        if (System.currentTimeMillis() - mLatestAuthorization > MINUTE) {
            synchronized (mAuthLock) {
                if (System.currentTimeMillis() - mLatestAuthorization > MINUTE) {
                    PartnerResult partnerResult;
                    {
                        // Partner login uses the stored partner credentials, not the provider, so
                        // it works even when the provider holds no tokens yet.
                        PandoraResponse<PartnerResult> response =
                                mPublicApiService.partnerLogin(AccountsStorage.getPartnerCredentials());

                        if (PandoraResponse.ResponseState.ok != response.getStat()) {
                            throw new PandoraApiException(response.getMessage(), response.getCode());
                        }

                        partnerResult = response.getResult();
                    }
                    try {
                        // The provider must hold the partner result before the device request
                        // below reads getPartherAuthToken and getSyncTime from it.
                        credentialsProvider.onPartnerLoaded(partnerResult);
                    } catch (GeneralSecurityException e) {
                        PandoraLogger.logThrowable(e);
                        return false;
                    }
                    // The user token is cleared before the request is built, so getUserAuthToken
                    // below reads the cleared state rather than the rejected token.
                    credentialsProvider.clearAuthToken();

                    UserResult userResult;
                    {
                        UserAuthRequest request = UserAuthRequest.buildDeviceAuth(
                                credentialsProvider.getDeviceId(),
                                credentialsProvider.getUserAuthToken(),
                                credentialsProvider.getPartherAuthToken(),
                                credentialsProvider.getSyncTime());

                        PandoraResponse<UserResult> response = mSecuredApiService.userLogin(request, credentialsProvider);

                        if (PandoraResponse.ResponseState.ok != response.getStat()) {
                            throw new PandoraApiException(response.getMessage(), response.getCode());
                        }

                        userResult = response.getResult();
                    }
                    credentialsProvider.onUserLoaded(userResult);

                    // The timestamp is set only after both logins succeed. Any throw or early
                    // return leaves it unchanged, so the next failure tries again immediately.
                    mLatestAuthorization = System.currentTimeMillis();
                }
            }
        }

        return true;
    }

    /**
     * Tries high, then medium, then low quality, and returns the URL of the first source whose
     * encoding is mp3. For example, with high as aac and medium as mp3, the result is medium's
     * URL. Returns null when no quality is mp3.
     */
    @Nullable
    private static String getTrackUrl(final PlaybackInfo playbackResult) {
        String url;
        final AudioUrlMap urlMap = playbackResult.getAudioUrlMap();
        {
            final AudioSource audioSource = urlMap.getHighQuality();

            if (TextUtils.equals(audioSource.getEncoding(), MP_3)) {
                url = audioSource.getAudioUrl();
                return url;
            }
        }
        {
            final AudioSource audioSource = urlMap.getMediumQuality();

            if (TextUtils.equals(audioSource.getEncoding(), MP_3)) {
                url = audioSource.getAudioUrl();
                return url;
            }
        }
        {
            final AudioSource audioSource = urlMap.getLowQuality();

            if (TextUtils.equals(audioSource.getEncoding(), MP_3)) {
                url = audioSource.getAudioUrl();
                return url;
            }
        }

        return null;
    }

    /**
     * Returns a pair: the first list holds (category, its stations) entries, and the second holds
     * the catalog's top-level stations. Categories with a station count of 0 or an empty id are
     * dropped. Null lists from the API give empty lists. Both lists are ArrayLists, which
     * parseMusicCatalog relies on when it appends.
     */
    private static Pair<List<Pair<PandoraCatalogCategoryItem, List<PandoraSourceItem>>>, List<PandoraSourceItem>>
    parseCatalog(final Catalog catalog, final ModuleType type) {
        final List<Pair<PandoraCatalogCategoryItem, List<PandoraSourceItem>>> categories = new ArrayList<>();

        if (catalog.getCategories() != null) {
            for (Category category : catalog.getCategories()) {
                if (category.getStationCount() > 0 && !TextUtils.isEmpty(category.getCategoryId())) {
                    categories.add(new Pair<>(parseCatalogCategory(category, type), parseStations(category, type)));
                }
            }
        }

        final List<PandoraSourceItem> sources = new ArrayList<>();

        if (catalog.getStations() != null) {
            for (Source source : catalog.getStations()) {
                sources.add(parseStation(source, type));
            }
        }

        return new Pair<>(categories, sources);
    }

    private static PandoraCatalogCategoryItem parseCatalogCategory(final Category category, final ModuleType type) {
        return new PandoraCatalogCategoryItem(
                -1,
                type,
                category.getCategoryId(),
                category.getTitle(),
                category.getArtUrl(),
                null);
    }

    /**
     * Parses the embedded catalog, then appends the result's own sources after the catalog's
     * top-level stations in the same second list.
     */
    private static Pair<List<Pair<PandoraCatalogCategoryItem, List<PandoraSourceItem>>>, List<PandoraSourceItem>>
    parseMusicCatalog(final MusicCatalogResult musicCatalogResult, final ModuleType type) {
        final Pair<List<Pair<PandoraCatalogCategoryItem, List<PandoraSourceItem>>>, List<PandoraSourceItem>> parseResult
                = parseCatalog(musicCatalogResult.getCatalog(), type);

        final List<PandoraSourceItem> sources = new ArrayList<>();

        if (musicCatalogResult.getSources() != null) {
            for (Source source : musicCatalogResult.getSources()) {
                sources.add(parseStation(source, type));
            }
        }

        // Mutates the list created in parseCatalog. This works only because that list is a mutable
        // ArrayList.
        parseResult.second.addAll(sources);

        return parseResult;
    }

    /**
     * Merges songs, then artists, into one list sorted by descending score. A null result or null
     * lists give an empty list. Collections.sort is stable, so items with equal scores keep songs
     * ahead of artists.
     */
    private static List<PandoraSourceItem> parseSearch(final SearchResult searchResult) {
        final List<SearchItem> searchItems = new ArrayList<>();

        if (searchResult != null) {
            if (searchResult.getSongs() != null) {
                searchItems.addAll(searchResult.getSongs());
            }
            if (searchResult.getArtists() != null) {
                searchItems.addAll(searchResult.getArtists());
            }
        }

        // Higher score comes first. Example: compare(song 80, artist 95) returns 95 - 80 = 15,
        // which is positive, so the artist sorts ahead of the song.
        Collections.sort(searchItems, new Comparator<SearchItem>() {
            @Override
            public int compare(SearchItem lhs, SearchItem rhs) {
                return rhs.getScore() - lhs.getScore();
            }
        });

        final List<PandoraSourceItem> sourceItems = new ArrayList<>();

        for (SearchItem searchItem : searchItems) {
            sourceItems.add(parseSearchItem(searchItem));
        }

        return sourceItems;
    }

    /**
     * Search hits carry their own item type and music token but no module type or pandora id, so
     * those slots get null.
     */
    private static PandoraSourceItem parseSearchItem(final SearchItem searchItem) {
        return new PandoraSourceItem(
                -1,
                null,
                searchItem.getType(),
                searchItem.getMusicToken(),
                null,
                searchItem.getSongName(),
                searchItem.getArtistName(),
                -6L,
                null,
                -6);
    }

    /**
     * Maps a catalog or category source to a list item tagged with the module it was loaded for.
     * The art URL goes through PandoraCover.create.
     */
    private static PandoraSourceItem parseStation(final Source station, final ModuleType type) {
        return new PandoraSourceItem(
                -1,
                type,
                null,
                station.getMusicToken(),
                station.getPandoraId(),
                station.getName(),
                station.getDescription(),
                station.getListenerCount(),
                PandoraCover.create(station.getArtUrl()),
                station.getNumOfTracks());
    }

    /**
     * Converts the create-station result into a Station, passing an empty string for the fifth
     * argument, so that new stations share the single Station-to-item mapping below.
     */
    private static PandoraStationItem parseStation(final CreateStationResult form) {
        return parseStation(new Station(
                form.getStationId(),
                form.getStationToken(),
                form.getStationName(),
                form.getArtUrl(),
                "",
                form.allowDelete
        ));
    }

    /**
     * Builds the item from the station's id, name, cover, token and its allowDelete field, which
     * is read directly.
     */
    private static PandoraStationItem parseStation(final Station form) {
        return new PandoraStationItem(
                0,
                -1,
                form.getStationId(),
                form.getStationName(),
                PandoraCover.create(form.getArtUrl()),
                form.getStationToken(),
                form.allowDelete);
    }

    /**
     * A category with a null station list yields an empty list.
     */
    private static List<PandoraSourceItem> parseStations(final Category category, final ModuleType type) {
        final List<PandoraSourceItem> stations = new ArrayList<>();

        final List<Source> categoryStations = category.getStations();
        if (categoryStations != null) {
            for (Source station : categoryStations) {
                stations.add(parseStation(station, type));
            }
        }

        return stations;
    }

    /**
     * Produces one item per station, in the order the API returned them.
     */
    private static List<PandoraStationItem> parseStations(final StationsResult stationsResult) {
        final List<Station> stationList = stationsResult.getStations();
        final List<PandoraStationItem> stationItems = new ArrayList<>();
        for (Station station : stationList) {
            stationItems.add(parseStation(station));
        }
        return stationItems;
    }

    /**
     * The track's metadata string is built from its pandora id and track token by
     * TransformUtils.wrapTrackMeta. Album, artist and duration are set after construction.
     */
    private static PandoraTrackItem parseTrack(final Track track) {
        final PandoraTrackItem pandoraTrackItem = PandoraTrackItem.build(
                -1,
                track.getAdditionalAudioUrl(),
                track.getSongName(),
                track.getPandoraId(),
                track.getTrackToken(),
                TransformUtils.wrapTrackMeta(track.getPandoraId(), track.getTrackToken()),
                PandoraCover.create(track.getAlbumArtUrl()),
                false,
                false);

        pandoraTrackItem.setAlbum(track.getAlbumName());

        pandoraTrackItem.setArtist(track.getArtistName());

        // Converts seconds to milliseconds. The 1000L literal makes the multiplication long, so
        // 215 becomes 215000L.
        pandoraTrackItem.setDuration(track.getTrackLength() * 1000L);

        return pandoraTrackItem;
    }

    /**
     * A null item list gives an empty result.
     */
    private static List<PandoraTrackItem> parseTracks(PlaylistResult playlistResult) {
        final List<PandoraTrackItem> track = new ArrayList<>();
        List<Track> items = playlistResult.getItems();
        if (items != null) {
            for (Track item : items) {
                // Tracks without a pandora id are skipped, so the returned list can be shorter
                // than the playlist.
                if (!TextUtils.isEmpty(item.getPandoraId())) {
                    track.add(parseTrack(item));
                }
            }
        }
        return track;
    }

    /**
     * Sends the command and returns its result. Only the fail state counts as an error. With the
     * invalid-token code, it calls authDevice and, if that returns true, sends the command a
     * second time. If the retry is not ok, or the code is different, or authDevice returns false,
     * it logs and throws PandoraApiException with the message and code of the last response.
     * authDevice can also throw its own PandoraApiException from inside this call.
     */
    private <T> T performRequest(final CredentialsProvider credentialsProvider,
                                 final RequestCommand<T> command)
            throws PandoraApiException {
        PandoraResponse<T> response = command.request();

        if (PandoraResponse.ResponseState.fail == response.getStat()) {
            // Because && short-circuits, authDevice runs only for the invalid-token code.
            if (response.getCode() == ApiError.InvalidAuthToken.getCode() && authDevice(credentialsProvider)) {
                response = command.request();
                if (PandoraResponse.ResponseState.ok == response.getStat()) {
                    return response.getResult();
                }
            }

            PandoraLogger.w(getClass().getName(), "Pandora API error: " + response.getCode());

            throw new PandoraApiException(response.getMessage(), response.getCode());
        }

        // Any state other than fail returns the result without checking it further.
        return response.getResult();
    }

    /**
     * Sends a thumbs-up or thumbs-down for a track on a station. The result is discarded, so
     * success is signalled only by the absence of an exception.
     */
    public void addFeedback(final String trackToken, final String stationToken, final boolean isPositive,
                            final CredentialsProvider provider) throws PandoraException {
        performRequest(provider, new RequestCommand<RateTrackResult>() {
            @Override
            public PandoraResponse<RateTrackResult> request() {
                RateTrackRequest request = new RateTrackRequest(
                        provider.getSyncTime(),
                        provider.getUserAuthToken(),
                        stationToken,
                        trackToken,
                        isPositive);
                return mPublicApiService.addFeedback(request, provider);
            }
        });
    }

    /**
     * Links this device to the account using the given pin. The empty result is discarded.
     */
    public void associateDevice(final String pin, final CredentialsProvider credentialsProvider)
            throws PandoraException {
        performRequest(credentialsProvider, new RequestCommand<EmptyResponse>() {
            @Override
            public PandoraResponse<EmptyResponse> request() {
                DeviceRequest request = new DeviceRequest(
                        credentialsProvider.getSyncTime(),
                        credentialsProvider.getUserAuthToken(),
                        pin);
                return mPublicApiService.associateDevice(request, credentialsProvider);
            }
        });
    }

    /**
     * Creates a station from a music token and/or pandora id. The type is sent as its enum name,
     * or as null when absent. The server's result is mapped through parseStation.
     */
    public PandoraStationItem createStation(final String musicToken, final PandoraSearchItem.Type type,
                                            final String pandoraId,
                                            final CredentialsProvider credentialsProvider)
            throws PandoraException {
        final CreateStationResult result = performRequest(credentialsProvider, new RequestCommand<CreateStationResult>() {
            @Override
            public PandoraResponse<CreateStationResult> request() {
                CreateStationRequest request = new CreateStationRequest(
                        credentialsProvider.getUserAuthToken(),
                        credentialsProvider.getSyncTime(),
                        musicToken,
                        pandoraId,
                        type != null ? type.name() : null);
                return mPublicApiService.createStation(request, credentialsProvider);
            }
        });

        return parseStation(result);
    }

    /**
     * Device login through the secured service. If it fails with the invalid-token code,
     * performRequest may run authDevice and retry.
     */
    public UserResult deviceLogin(final CredentialsProvider credentialsProvider) throws PandoraException {
        // Runs once before the command, so the first attempt sends the cleared token state. A
        // retry after authDevice reads whatever onUserLoaded stored.
        credentialsProvider.clearAuthToken();
        return performRequest(credentialsProvider, new RequestCommand<UserResult>() {
            @Override
            public PandoraResponse<UserResult> request() {
                UserAuthRequest request = UserAuthRequest.buildDeviceAuth(
                        credentialsProvider.getDeviceId(),
                        credentialsProvider.getUserAuthToken(),
                        credentialsProvider.getPartherAuthToken(),
                        credentialsProvider.getSyncTime());

                return mSecuredApiService.userLogin(request, credentialsProvider);
            }
        });
    }

    /**
     * Asks for the track's playback info and returns the first mp3 URL from getTrackUrl, or null
     * when there is none.
     */
    public String getAudioPlaybackInfo(final PandoraTrackItem pandoraTrackItem,
                                       final CredentialsProvider credentialsProvider)
            throws PandoraException {
        final PlaybackInfo result = performRequest(credentialsProvider, new RequestCommand<PlaybackInfo>() {
            @Override
            public PandoraResponse<PlaybackInfo> request() {
                AudioPlaybackInfoRequest request = new AudioPlaybackInfoRequest(
                        credentialsProvider.getSyncTime(),
                        credentialsProvider.getUserAuthToken(),
                        credentialsProvider.getDeviceId(),
                        pandoraTrackItem.getPandoraId(),
                        pandoraTrackItem.getURL());

                return mPublicApiService.getAudioPlaybackInfo(request, credentialsProvider);
            }
        });

        return getTrackUrl(result);
    }

    /**
     * Loads the catalog for the module's id and returns the categories and stations built by
     * parseMusicCatalog, tagged with moduleType.
     */
    public Pair<List<Pair<PandoraCatalogCategoryItem, List<PandoraSourceItem>>>, List<PandoraSourceItem>>
    getMusicCatalog(final ModuleType moduleType, final CredentialsProvider credentialsProvider)
            throws PandoraException {
        final MusicCatalogResult result = performRequest(credentialsProvider, new RequestCommand<MusicCatalogResult>() {
            @Override
            public PandoraResponse<MusicCatalogResult> request() {
                MusicCatalogRequest request = new MusicCatalogRequest(
                        credentialsProvider.getSyncTime(),
                        credentialsProvider.getUserAuthToken(),
                        moduleType.getModuleId());
                return mPublicApiService.getMusicCatalog(request, credentialsProvider);
            }
        });

        return parseMusicCatalog(result, moduleType);
    }

    /**
     * Returns the user's stations, in server order.
     */
    public List<PandoraStationItem> getStationList(final CredentialsProvider credentialsProvider)
            throws PandoraException {
        final StationsResult result = performRequest(credentialsProvider, new RequestCommand<StationsResult>() {
            @Override
            public PandoraResponse<StationsResult> request() {
                StationsRequest request = new StationsRequest(credentialsProvider.getUserAuthToken(),
                        credentialsProvider.getSyncTime());
                return mPublicApiService.getStationList(request, credentialsProvider);
            }
        });

        return parseStations(result);
    }

    /**
     * Requests the next playlist for the item's station token through the secured service. Tracks
     * without a pandora id are skipped.
     */
    public List<PandoraTrackItem> loadPlaylist(
            final PandoraBasePlaylistItem playlistItem,
            final CredentialsProvider credentialsProvider)
            throws PandoraException {
        final PlaylistResult playlistResult = performRequest(credentialsProvider, new RequestCommand<PlaylistResult>() {
            @Override
            public PandoraResponse<PlaylistResult> request() {
                StationPlaylistRequest request = new StationPlaylistRequest(
                        credentialsProvider.getSyncTime(),
                        credentialsProvider.getUserAuthToken(),
                        playlistItem.getStationToken());
                return mSecuredApiService.loadPlaylist(request, credentialsProvider);
            }
        });

        return parseTracks(playlistResult);
    }

    /**
     * Runs the given partner request with no credentials provider, since the request object
     * carries everything the call needs.
     */
    public PartnerResult partnerLogin(final PartnerAuthRequest partnerAuthRequest) throws PandoraException {
        return performRequest(null, new RequestCommand<PartnerResult>() {
            @Override
            public PandoraResponse<PartnerResult> request() {
                return mPublicApiService.partnerLogin(partnerAuthRequest);
            }
        });
    }

    /**
     * Deletes the station identified by the token. Like addFeedback, this method returns nothing
     * on success.
     */
    public void removeStation(final String stationToken,
                              final CredentialsProvider credentialsProvider)
            throws PandoraException {
        performRequest(credentialsProvider, new RequestCommand<EmptyResponse>() {
            @Override
            public PandoraResponse<EmptyResponse> request() {
                StationRequest request = new StationRequest(credentialsProvider.getUserAuthToken(),
                        credentialsProvider.getSyncTime(), stationToken);

                return mPublicApiService.removeStation(request, credentialsProvider);
            }
        });
    }

    /**
     * Searches songs and artists and returns them as one list, highest score first.
     */
    public List<PandoraSourceItem> search(final String searchText, final CredentialsProvider credentialsProvider)
            throws PandoraException {
        final SearchResult response = performRequest(credentialsProvider, new RequestCommand<SearchResult>() {
            @Override
            public PandoraResponse<SearchResult> request() {
                SearchRequest request = new SearchRequest(credentialsProvider.getUserAuthToken(),
                        credentialsProvider.getSyncTime(), searchText);

                return mPublicApiService.search(request, credentialsProvider);
            }
        });

        return parseSearch(response);
    }

    /**
     * Logs in with username and password. The stored user token is cleared first, so the request
     * is built from the partner token and sync time only.
     */
    public UserResult userLogin(final CharSequence username, final CharSequence password,
                                final CredentialsProvider credentialsProvider) throws PandoraException {
        credentialsProvider.clearAuthToken();
        return performRequest(credentialsProvider, new RequestCommand<UserResult>() {
            @Override
            public PandoraResponse<UserResult> request() {
                UserAuthRequest request = new UserAuthRequest(
                        username,
                        password,
                        credentialsProvider.getPartherAuthToken(),
                        credentialsProvider.getSyncTime());
                return mSecuredApiService.userLogin(request, credentialsProvider);
            }
        });
    }
}
