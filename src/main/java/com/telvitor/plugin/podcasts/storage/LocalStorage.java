/*
 * Stores podcasts and episodes in the media database. A podcast is a playlist item carrying a
 * title, an optional cover, a creation date and JSON meta; an episode is a track in the songs
 * category. Lookups by title or source first search by that text and then compare alternative ids
 * exactly, so entries sharing a title or source stay distinct. Every category is fetched with GUI
 * origin. Podcasts read back are wrapped in LibraryPodcastItem so that its property routing
 * applies.
 */
package com.telvitor.plugin.podcasts.storage;

import android.text.TextUtils;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IMediaStream;
import com.telvitor.plugin.podcasts.utils.FileUtils;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

/**
 * IMediaDB-backed storage. addPodcast creates PLAYLISTS items and addEpisode adds tracks. A
 * track's FAVORITE flag is written by setItemEnabled and read by isEpisodeCached and getCachedIds.
 */
final class LocalStorage implements ILocalStorage {

    /**
     * Matches tracks whose FAVORITE property equals 1, that is, episodes marked cached by
     * setItemEnabled.
     */
    private final IMediaDB.SearchFilter favoriteFilter = new IMediaDB.SearchFilter(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE,
            IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL, 1);
    private IMediaDB mediaDB;

    LocalStorage(IMediaDB mediaDB) {
        this.mediaDB = mediaDB;
    }

    /**
     * Tracks are reached through item 0 of the songs category, which acts as the container for
     * every stored track.
     */
    private TrackCategoryItem getTrackItem(int id) throws MediaDBException {
        return getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, 0).getTrack(id);
    }

    @Override
    public int addPodcast(String alternativeId, String title, String artist, long creationDate, String coverUrl) throws MediaDBException {
        // Wrapping the new playlist routes the following property writes through
        // LibraryPodcastItem; COVER_ID and CREATION_DATE fall to its default case and reach the
        // stored item directly.
        final LibraryPodcastItem playlist = new LibraryPodcastItem(addItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, title));
        if (coverUrl != null) {
            try {
                int coverId = addItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS, coverUrl).getID();
                // A cover failure never stops the podcast from being added: an id of -1 is skipped
                // and a thrown exception is ignored.
                if (coverId != -1) {
                    playlist.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_ID, coverId);
                }
            } catch (MediaDBException e) {
            }
        }
        playlist.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE, creationDate);
        // Meta is written last. Until it exists, findPlaylistId reads the alternative id from the
        // stored item's own property instead of from meta.
        final String meta = MetaUtils.serialize(alternativeId, artist);
        playlist.setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META, meta);
        return playlist.getID();
    }

    @Override
    public CategoryItem getPodcast(String title, String alternativeId) throws MediaDBException {
        // The title is used as the search text, so any playlist whose title contains it (ignoring
        // case) is a candidate before the alternative ids are compared.
        final int id = findPlaylistId(alternativeId, title);
        if(id == -1){
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
        }
        return getPodcast(id);
    }

    @Override
    public void deleteEpisode(int trackId) throws MediaDBException {
        removeItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, trackId);
    }

    @Override
    @SneakyThrows
    public int[] getCachedIds() {
        final CategoryItem songs = getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, 0);
        return songs.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, favoriteFilter,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    @Override
    public void deletePodcast(int id) throws MediaDBException {
        removeItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, id);
    }

    @Override
    @SneakyThrows
    public int[] getPodcastIds() {
        final CategoryItem songs = getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, 0);
        final int[] trackIds = songs.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_LAST_TIME_LISTENED,
                IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, null, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        // tracks listened to within the last 30 days
        final long timestamp = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
        int count = 0;
        // Stops at the first track older than the cutoff, so only the leading run of the sorted
        // list is kept. For listens 2, 10, 40 and 5 days ago, only the first two are returned.
        for(int id: trackIds){
            final TrackCategoryItem song = getTrackItem(id);
            if(song.getLastTimeListened() < timestamp){
                break;
            }
            count++;
        }
        return Arrays.copyOfRange(trackIds, 0, count);
    }

    @Override
    public boolean isEpisodeCached(int id) {
        try {
            return getTrackItem(id).isFavorite();
        } catch (MediaDBException e) {
            return false;
        }
    }

    @Override
    @SneakyThrows
    public int[] getTrackIds() {
        final CategoryItem songs = getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, 0);
        return songs.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                null, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    /**
     * Exact-match search on the source text, run at async priority, followed by an exact
     * alternative-id comparison; returns -1 when nothing matches both.
     */
    private int findTrackId(String alternativeId, String url) throws MediaDBException {
        final int[] tracks = searchEqual(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, url);
        for (int id : tracks) {
            final String alt = getEpisode(id)
                    .getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
            if (alt.equals(alternativeId)) {
                return id;
            }
        }
        return -1;
    }

    @Override
    @SneakyThrows
    public CategoryItem getPodcast(int id) {
        return new LibraryPodcastItem(getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, id));
    }

    @Override
    @SneakyThrows
    public int[] getPodcastIdsByUrl(String url) {
        return search(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_LIKE, url);
    }

    private int[] searchEqual(IMediaDB.CATEGORY_TYPE type, String value) throws MediaDBException {
        return search(type, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL, value);
    }

    private void removeItem(IMediaDB.CATEGORY_TYPE type,int id) throws MediaDBException{
        mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type).removeItem(id);
    }

    /**
     * Despite the parameter name, the url is matched as a substring of playlist titles by
     * getEpisodeIdsByUrl; the first candidate whose alternative id equals the given one wins,
     * otherwise -1.
     */
    private int findPlaylistId(String alternativeId, String url){
        final int[] playlistIds = getEpisodeIdsByUrl(url);
        for(int id: playlistIds){
            final String alt = getPodcast(id)
                    .getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
            if(alt.equals(alternativeId)){
                return id;
            }
        }
        return -1;
    }

    @Override
    @SneakyThrows
    public int[] getEpisodeIds() {
        // Lists the ids of playlist items, not tracks; the caller treats each as a podcast id.
        final Category category = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        return ArrayUtils.remove(category.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME), 0);
    }

    @Override
    public int addEpisode(String alternativeId, String source, String title, String path, int duration, int size, int bitrate, long creationDate, IMediaStream.StreamMimeType mimeType, String coverUrl) throws MediaDBException {
        // If a matching track exists and can still be read, its id is returned and nothing is
        // added. A track that no longer loads is treated as absent and added again.
        int trackId = findTrackId(alternativeId, source);
        if (trackId != -1) {
            try {
                getTrackItem(trackId);
                return trackId;
            } catch (MediaDBException e) {
            }
        }

        // Plain string concatenation, so path is appended exactly as given.
        final String fullPath = FileUtils.getFilesFolder() + path;
        final CategoryItem song = mediaDB
                .addTrack(fullPath, alternativeId, source, title, path, "", duration, 0, size, bitrate);
        song.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE, creationDate);

        if(mimeType != null){
            song.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE, mimeType.getValue());
        }

        // Cover failures are ignored so the episode is still returned; with an empty or null URL
        // no cover item is created.
        if (!TextUtils.isEmpty(coverUrl)) {
            try {
                CategoryItem category = addItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS, coverUrl);
                song.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_COVER_ID, category.getID());
            } catch (MediaDBException e) {
            }
        }
        return song.getID();
    }

    @Override
    @SneakyThrows
    public TrackCategoryItem getEpisode(int id) {
        return new LibraryEpisodeItem(getTrackItem(id));
    }

    @Override
    public TrackCategoryItem getEpisode(String title, String alternativeId) throws MediaDBException {
        // The title is used as the exact-match search text, and the alternative id then picks
        // among the tracks found.
        final int trackId = findTrackId(alternativeId, title);
        if (trackId == -1) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
        }
        return getEpisode(trackId);
    }

    @Override
    public void setItemEnabled(int id, boolean enable) {
        try {
            getTrackItem(id).setFavorite(enable);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int[] getEpisodeIdsByUrl(String url) {
        final List<Integer> list = new ArrayList<>();
        for (int id : getEpisodeIds()) {
            final String title = getPodcast(id).getTitle();
            // Case-insensitive substring match on playlist titles. For example, "tech" matches
            // "Daily Tech News", and an empty string matches every playlist.
            if (title.toLowerCase().contains(url.toLowerCase())) {
                list.add(id);
            }
        }
        return ArrayUtils.collectionToArray(list);
    }

    /**
     * Searches run at async priority.
     */
    private int[] search(IMediaDB.CATEGORY_TYPE type, IMediaDB.PROPERTY_COMPARE_OPERATOR comparised, String value) throws MediaDBException {
        return mediaDB
                .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type)
                .search(value, comparised, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
    }

    private CategoryItem addItem(IMediaDB.CATEGORY_TYPE type, String offlineMediaSourcePath) throws MediaDBException {
        final Category category = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type);
        // Creates the item with null as the first argument and the given text, a title or cover
        // URL here, as the second.
        return category.addItem(null, offlineMediaSourcePath);
    }

    private CategoryItem getItem(IMediaDB.CATEGORY_TYPE type, int id) throws MediaDBException {
        return mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type)
                .getItem(id);
    }

}
