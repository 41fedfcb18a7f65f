/*
 * Bridges the player's media database interface to a Spotify-backed library and keeps a local
 * MediaDB in step with the remote account. Track and playlist edits take effect locally at once
 * and are queued in lists held by the singleton. sync() copies those queues into a SyncTaskParams
 * and passes it to a background SyncDBTask, then clears the queues. The task pushes library
 * additions, library removals, playlist unfollows and playlist track additions through SpotifyDB.
 * If a remote step throws, its post-execute step rolls back the local track changes that did not
 * reach the server; reads such as search, getTrack and getFolder pass straight to SpotifyDB.
 */
package com.telvitor.plugin.spotify.impl;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.player.utils.PluginsUtils;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Album;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Folder;
import com.telvitor.db.models.Playlist;
import com.telvitor.db.models.SearchResult;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaDB;
import com.telvitor.plugin.Plugin;
import com.telvitor.plugin.spotify.SpotifyDB;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The single shared instance is obtained through getInstance, since the constructor is private.
 */
public class MediaDBInterface implements IMediaDB {
    public final static String TAG = IMediaDB.class.getSimpleName();

    private static MediaDBInterface mInstance = null;

    /**
     * These change queues fill up between syncs; sync() hands the task copies of them, so they can
     * be cleared as soon as the task starts.
     */
    private List<String> idsToAdd;
    private List<String> idsToRemove;
    private List<Track> tracksRemoved;
    private List<Track> tracksAdded;
    private List<Playlist> playlistsRemoved;
    private List<Playlist> playlistsAdded;
    /**
     * Keyed by local playlist id; each value holds the local track ids queued for that playlist,
     * merged across addToPlaylist calls.
     */
    private HashMap<Integer, int[]> playlistsCreated;

    /**
     * These are the six top-level categories built in the constructor; getCategory searches them
     * first, and getCategories returns this same array.
     */
    private Category[] mCategories = null;

    /**
     * Closes the shared MediaDB first, and if that throws the singleton is kept. Otherwise the
     * next getInstance builds a fresh instance and initialises MediaDB again.
     */
    public static void close() throws MediaDBException {
        MediaDB.getInstance().close();
        if (mInstance != null) {
            mInstance.mCategories = null;
        }
        mInstance = null;
    }

    /**
     * Creates the singleton lazily and also probes MediaDB to make sure it is initialised. Only a
     * NOT_INITIALIZED failure triggers initialisation, using the plugin's database path and the
     * tag charset from the plugin preferences. Any other failure type is only logged, and the
     * instance is still returned.
     */
    public static synchronized IMediaDB getInstance() {
        if (mInstance == null) {
            mInstance = new MediaDBInterface();
        }

        try {
            MediaDB.getInstance();
        } catch (MediaDBException ex) {
            Logger.w(ex.getMessage());
            if (ex.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED) {
                PluginPreferences mPreferences = new PluginPreferences(Plugin.SPOTIFY);
                final String charset = mPreferences.getString("fix_tags", "windows-1251");

                String dbPath = PluginsUtils.getMediaDBPath(Plugin.SPOTIFY, null);
                Plugin.SPOTIFY.changeCoverFolder(null);
                MediaDB.initInstance(dbPath, charset);;
                if (Logger.DEBUG) Logger.m(TAG, "init MediaDB plugin= " + Plugin.SPOTIFY + " path= " + dbPath);
            }
        }
        return mInstance;
    }

    private MediaDBInterface() {
        idsToAdd = new ArrayList<String>();
        idsToRemove = new ArrayList<String>();
        tracksRemoved = new ArrayList<Track>();
        tracksAdded = new ArrayList<Track>();
        playlistsRemoved = new ArrayList<Playlist>();
        playlistsAdded = new ArrayList<Playlist>();
        playlistsCreated = new HashMap<Integer, int[]>();
        // Fixed order of the top-level categories as getCategories returns them.
        mCategories = new Category[]{
                new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_STATIONS),
                new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_CHARTS),
                new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_NEW_RELEASES),
                new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS),
                new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC),
                new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_SEARCH),
        };
    }

    @Override
    public void setMediaPath(String mediaPath) {
    }

    /**
     * Always reports ready, while isScanned always reports false, and setMediaPath ignores its
     * argument.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isScanned() {
        return false;
    }

    @Override
    public int[] getAlphabetIndex(CATEGORY_TYPE type) throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public Category getCategory(CATEGORY_TYPE type) throws MediaDBException {
        // Top-level types resolve to the shared instances from the constructor. The types listed
        // below get a new CategoryImpl on every call, so these carry no state from one call to the
        // next.
        for (Category category : mCategories) {
            if (category.getType() == type) {
                return category;
            }
        }
        if (type == CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            return new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        } else if (type == CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS ||
                type == CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS ||
                type == CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_ALBUMS ||
                type == CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS ||
                type == CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_ARTISTS) {
            return new CategoryImpl(type);
        }else if (type == CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            return new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        }else if (type == CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC_SONGS) {
            return new CategoryImpl(CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC_SONGS);
        }else {
            // Any other type, for example covers, is rejected.
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    @Override
    public Category[] getCategories() {
        return mCategories;
    }

    @Override
    public List<SearchResult> search(String searchQuery) {
        return SpotifyDB.getInstance().search(searchQuery);
    }

    @Override
    public Track getTrack(int id) throws MediaDBException {
        return SpotifyDB.getInstance().getTrack(id);
    }

    public Folder getFolder(int id) throws MediaDBException {
        return SpotifyDB.getInstance().getFolder(id);
    }

    /**
     * Pushes one snapshot of queued changes off the main thread, then reports failure and rolls
     * back on the main thread. The two flags record which library calls finished, so the rollback
     * leaves those alone.
     */
    private class SyncDBTask extends AsyncTask<SyncTaskParams, Void, Void> {
        private Exception mException;
        private SyncTaskParams params;
        private boolean mTracksAddedSynced;
        private boolean mTracksRemovedSynced;

        @Override
        protected Void doInBackground(SyncTaskParams... params) {
            // Steps run in a fixed order, and the first MediaDBException stops the rest;
            // mException keeps it for onPostExecute.
            try {
                this.params = params[0];
                if (this.params.idsToAdd.size() > 0) {
                    // Builds one comma-separated id list so the whole batch goes in a single call;
                    // for example [a, b, c] becomes "a,b,c".
                    String ids = this.params.idsToAdd.get(0);

                    for (int i = 1; i < this.params.idsToAdd.size(); i++) {
                        ids += "," + this.params.idsToAdd.get(i);
                    }
                    SpotifyDB.getInstance().addTracksToUserLibrary(ids);
                    // Set only after the remote call returns normally, so a failure leaves it
                    // false and the local additions are deleted again.
                    mTracksAddedSynced = true;
                }

                if (this.params.idsToRemove.size() > 0) {
                    String ids = this.params.idsToRemove.get(0);

                    for (int i = 1; i < this.params.idsToRemove.size(); i++) {
                        ids += "," + this.params.idsToRemove.get(i);
                    }
                    SpotifyDB.getInstance().removeTracksFromUserLibrary(ids);
                    mTracksRemovedSynced = true;
                }


                if (this.params.playlistsRemoved.size() > 0) {
                    for (Playlist playlist : this.params.playlistsRemoved) {
                        // Each removed playlist is looked up again in SpotifyDB by its local id
                        // before it is unfollowed.
                        SpotifyDB.getInstance().unfolowPlaylist(SpotifyDB.getInstance().getPlaylist(playlist.getID()));
                    }
                }

                if (this.params.playlistsCreated.size() > 0) {
                    // Each entry maps a local playlist id to its queued local track ids. The
                    // comma-joined Spotify ids and the local ids are gathered in the same track
                    // order.
                    Iterator iterator = this.params.playlistsCreated.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry pairs = (Map.Entry) iterator.next();
                        int playlistId = (int) pairs.getKey();
                        int[] trackIds = (int[]) pairs.getValue();
                        String spotifyId = "";
                        List<Integer> ids = new ArrayList<Integer>();
                        // The playlist is read through the player's current media database
                        // category, not from this class's queues.
                        Category playlistCategory = App.getPlayerManager().getMediaDB().getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                        TrackImpl[] tracks = SpotifyDB.getInstance().getTracks(trackIds);
                        spotifyId = tracks[0].getSpotifyId();
                        ids.add(tracks[0].getID());
                        for (int i = 1; i < trackIds.length; i++) {
                            spotifyId += "," + tracks[i].getSpotifyId();
                            ids.add(tracks[i].getID());
                        }

                        int[] tmpTracks = new int[ids.size()];
                        for (int i = 0; i < ids.size(); i++) {
                            tmpTracks[i] = ids.get(i);
                        }
                        // A playlist whose Spotify id is still empty is first created remotely,
                        // and then the tracks are added under its owner id.
                        PlaylistImpl playlist = (PlaylistImpl) playlistCategory.getItem(playlistId);
                        if (playlist.getSpotifyId().isEmpty())
                            SpotifyDB.getInstance().addPlaylist(playlist);

                        SpotifyDB.getInstance().addTracksToPlaylist(playlist, playlist.getOwnerId(), spotifyId, tmpTracks);
                    }
                }

            } catch (MediaDBException e) {
                mException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground, and does nothing when every step
            // completed.
            Context context = App.get();
            // Undoes the local side of the library steps that did not reach Spotify. Re-adding removed tracks through addTrack
            // queues their ids again for the next sync.
            if (mException != null) {
                Toast.makeText(context, context.getString(R.string.add_remove_error_title),
                        Toast.LENGTH_LONG)
                        .show();
                try {
                    if (!mTracksAddedSynced) {
                        for (Track track : this.params.tracksAdded) {
                            // Tracks added locally are deleted again when the library addition did
                            // not finish.
                            MediaDB.getInstance().deleteTrack(track.getID());
                        }
                    }
                    if (!mTracksRemovedSynced) {
                        for (Track track : this.params.tracksRemoved) {
                            addTrack(track.getID());
                        }
                    }
                    for (Playlist playlist : this.params.playlistsRemoved) {

                    }


                    // Persists the rollback in the local database.
                    MediaDB.getInstance().sync();
                } catch (MediaDBException e1) {
                }
            }
        }


    }

    @Override
    public void sync() throws MediaDBException {

        // The local database is synced first; a failure there is printed and does not stop the
        // remote push.
        try {
            MediaDB.getInstance().sync();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        // Takes copies of the queues, so clearing them below does not touch the data the running
        // task reads.
        SyncTaskParams params = new SyncTaskParams(idsToAdd, idsToRemove, tracksRemoved, tracksAdded,
                playlistsRemoved, playlistsAdded, playlistsCreated);

        // execute returns at once, so the remote work and any rollback happen after sync has
        // returned.
        new SyncDBTask().execute(params);

        idsToAdd.clear();
        idsToRemove.clear();
        tracksRemoved.clear();
        tracksAdded.clear();
        playlistsAdded.clear();
        playlistsRemoved.clear();
        playlistsCreated.clear();
    }

    /**
     * Holds separate list and map copies, so the task never shares a collection with the live
     * queues. The int arrays inside playlistsCreated are still shared references.
     */
    private class SyncTaskParams {
        public List<String> idsToAdd;
        public List<String> idsToRemove;
        public List<Track> tracksRemoved;
        public List<Track> tracksAdded;
        public List<Playlist> playlistsRemoved;
        public List<Playlist> playlistsAdded;
        public HashMap<Integer, int[]> playlistsCreated;

        public SyncTaskParams(List<String> idsToAdd, List<String> idsToRemove, List<Track> tracksRemoved, List<Track> tracksAdded,
                              List<Playlist> playlistsRemoved, List<Playlist> playlistsAdded,
                              HashMap<Integer, int[]> playlistsCreated) {
            this.idsToAdd = new ArrayList<String>(idsToAdd);
            this.idsToRemove = new ArrayList<String>(idsToRemove);
            this.tracksRemoved = new ArrayList<Track>(tracksRemoved);
            this.tracksAdded = new ArrayList<Track>(tracksAdded);
            this.playlistsRemoved = new ArrayList<Playlist>(playlistsRemoved);
            this.playlistsAdded = new ArrayList<Playlist>(playlistsAdded);
            this.playlistsCreated = new HashMap<Integer, int[]>(playlistsCreated);

        }
    }

    /**
     * Queues the bare Spotify id, inserts the track into the local MediaDB under a path derived
     * from that id, and links the new local id to the track in SpotifyDB. It also records the
     * stored Track so a failed sync can delete it, and gives the album the track's cover when the
     * album has none.
     */
    @Override
    public void addTrack(int id) throws MediaDBException {
        final TrackImpl track = SpotifyDB.getInstance().getTrack(id);

        // For example "spotify:track:abc" is queued as "abc", the form used in the comma-joined
        // batch.
        this.idsToAdd.add(track.getSpotifyId().replace("spotify:track:", ""));
        int length = track.getDuration();

        String filePath = PluginsUtils.getPathBySpotifySongID(track.getSpotifyId());
        final long trackID = MediaDB.getInstance().addTrack(filePath, track.getSpotifyId(), track.getTitle(), track.getArtistName(),
                track.getAlbum().getTitle(), "", 0, track.getTrackNum(), length, 0);

        SpotifyDB.getInstance().addTrack(track, (int) trackID);
        // Reads the stored row back so tracksAdded holds the local Track whose id the rollback
        // deletes.
        Track trackImp = (Track) MediaDB.getInstance().getItem(CATEGORY_TYPE.CATEGORY_TYPE_TRACK, (int) trackID);
        this.tracksAdded.add(trackImp);

        Album album = trackImp.getAlbum();
        if (album.getCover() == null)
            setAlbumCaver(album, track);
    }

    /**
     * Does nothing when the track has no cover URL; otherwise it stores the URL as a
     * covers-category entry and assigns the new cover id to the album.
     */
    private void setAlbumCaver(Album album, TrackImpl track) throws MediaDBException {
        String coverUrl = track.getCoverUrl();
        if (!TextUtils.isEmpty(coverUrl)) {
            final CoverImpl cover = new CoverImpl(MediaDB.getInstance().addCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS, coverUrl));
            MediaDB.getInstance().setAlbumCover(album.getID(), cover);
        }
    }

    /**
     * Removal is applied locally at once. The Spotify id and the track are queued so that sync can
     * remove it remotely, or re-add it locally after a failure.
     */
    @Override
    public void removeTrack(int id) throws MediaDBException {
        final TrackImpl track = SpotifyDB.getInstance().getTrack(id);
        this.idsToRemove.add(track.getSpotifyId().replace("spotify:track:", ""));
        this.tracksRemoved.add(track);

        MediaDB.getInstance().deleteTrack(id);
    }

    @Override
    public Track findTrack(String titleTrack, String artistName) throws MediaDBException {
        // Returns a new track with id 0 whatever the arguments are.
        return new com.telvitor.core.media.db.models.TrackImpl(0);
    }

    /**
     * Nothing is sent to Spotify here; doInBackground creates the remote playlist when tracks are
     * queued for it and its Spotify id is still empty.
     */
    @Override
    public Playlist addPlaylist(String name) throws MediaDBException {
        final PlaylistImpl playlist = new PlaylistImpl(SpotifyDB.getInstance().genFolderId());
        playlist.setTitle(name);
        SpotifyDB.getInstance().addFolder(playlist);
        return playlist;
    }

    @Override
    public void removePlaylist(Playlist playlist) throws MediaDBException {
        // Only queues the playlist for unfollowing during the next sync; nothing changes locally.
        this.playlistsRemoved.add(playlist);
    }

    @Override
    public void addToPlaylist(int playlistID, int[] trackIDs) throws MediaDBException {
        // A second call for the same playlist before sync appends to the earlier track array.
        int[] queued = this.playlistsCreated.get(playlistID);
        if (queued != null) {
            // For example, queued {4, 7} plus {9} becomes {4, 7, 9}, and duplicates are kept.
            int[] merged = new int[queued.length + trackIDs.length];
            System.arraycopy(queued, 0, merged, 0, queued.length);
            System.arraycopy(trackIDs, 0, merged, queued.length, trackIDs.length);
            trackIDs = merged;
        }
        this.playlistsCreated.put(playlistID, trackIDs);
    }

    @Override
    public Cover addCover(String path) throws MediaDBException {
        // addCover and getCover both return null here.
        return null;
    }

    @Override
    public Cover getCover(int coverID) throws MediaDBException {
        return null;
    }

}
