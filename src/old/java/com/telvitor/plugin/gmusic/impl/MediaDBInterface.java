/*
 * Exposes the GMusic plugin's media database through the AbsMediaDBInterface contract as a lazily
 * created singleton, with most operations forwarded to the shared MediaDB instance. getInstance
 * probes MediaDB and, if it reports not initialized, builds the database path from the stored
 * login, points the music cache folder at that login and initializes MediaDB with the tag charset
 * setting. initMediaDB does the same for a given login but reopens only when the computed path
 * differs from the one in use. Categories are a fixed set of five built once in the constructor;
 * addToPlaylist reaches its playlist through them and then syncs.
 */
package com.telvitor.plugin.gmusic.impl;

import com.telvitor.core.media.db.models.PlaylistImpl;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.player.utils.PluginsUtils;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Playlist;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaDB;
import com.telvitor.plugin.Plugin;
import com.telvitor.plugin.generic.interfaces.AbsMediaDBInterface;
import com.telvitor.plugin.gmusic.service.GMusicBGService;
import com.telvitor.plugin.gmusic.ui.activity.AppPreferences;
import com.telvitor.utils.Logger;

public class MediaDBInterface extends AbsMediaDBInterface {
    public static final String TAG = IMediaDB.class.getSimpleName();

    /**
     * Created on the first getInstance call, which is synchronized so only one instance is built.
     */
    private static MediaDBInterface mInstance = null;

    /**
     * Five supported category types; getCategories hands out this array itself and getCategory
     * searches it.
     */
    private Category[] mCategories = null;

    private MediaDBInterface() {
        mCategories = new Category[]{
                new CategoryImpl(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS),
                new CategoryImpl(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS),
                new CategoryImpl(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS),
                new CategoryImpl(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS),
                new CategoryImpl(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH),
        };

    }

    public static void close() throws MediaDBException {
        MediaDB.getInstance().close();
    }

    public static synchronized IMediaDB getInstance() {
        if (mInstance == null)
            mInstance = new MediaDBInterface();

        try {
            // Called only to find out whether MediaDB is initialized; the returned instance is
            // discarded.
            MediaDB.getInstance();
        } catch (MediaDBException e) {
            Logger.w(e.getMessage());
            // Other exception types are only logged, and the instance is still returned.
            if (e.getType() == MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED) {
                PluginPreferences prefs = new PluginPreferences(Plugin.GMUSIC);
		        // With no stored login an empty string is used for the path and the cache folder;
		        // the tag charset falls back to windows-1251.
		        String oldLogin = prefs.getString("g_music_login", "");
                String fixTagCharset = prefs.getString("fix_tags", "windows-1251");
                String dbPath = PluginsUtils.getMediaDBPath(Plugin.GMUSIC, oldLogin);
                // The cache folder is switched to this login before MediaDB is initialized on the
                // matching path.
                Plugin.GMUSIC.changeMusicCacheFolder(AppPreferences.getGMusicCacheFolder(), oldLogin);
                MediaDB.initInstance(dbPath, fixTagCharset);
				if (Logger.DEBUG) Logger.m(TAG, "init MediaDB plugin= " + Plugin.GMUSIC + " path= " + dbPath);
            }
        }

        return mInstance;
    }
	
	static public void initMediaDB(String Login){		
		// Runs on every call, even when the database path below turns out unchanged.
		Plugin.GMUSIC.changeMusicCacheFolder(AppPreferences.getGMusicCacheFolder(), Login);
        String NewDBPath = PluginsUtils.getMediaDBPath(Plugin.GMUSIC, Login);
		String MediaDBPath = MediaDB.getDBPath();
		// Skips reinitializing when the login maps to the path already in use, so calling twice
		// with the same login reopens nothing the second time.
		if(!NewDBPath.equals(MediaDBPath)){
			// The current database is closed before the new path is opened; a failure to close is
			// logged and the switch still goes ahead.
			try { if(MediaDB.getInstance()!=null) MediaDB.getInstance().close(); } 
			catch (MediaDBException e) {Logger.w(e.getMessage());}
			String fixTagCharset = new PluginPreferences(Plugin.GMUSIC).getString("fix_tags", "windows-1251");
			MediaDB.initInstance(NewDBPath, fixTagCharset);
		}
	}

    @Override
    public Cover addCover(String path) throws MediaDBException {
        // addCategory returns the new item's id, which is then used to read the created item back.
        int id = MediaDB.getInstance().addCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS, path);
        return (Cover) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS, id);
    }

    @Override
    public Playlist addPlaylist(String name) throws MediaDBException {
        int id = MediaDB.getInstance().addCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, name);
        return (PlaylistImpl) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, id);
    }

    @Override
    public void addToPlaylist(int id, int[] tracks) throws MediaDBException {
        // Appends rather than replaces: existing tracks {4, 7} plus tracks {9} give {4, 7, 9}; ids
        // already present are added again.
        Playlist pl = (Playlist) getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItem(id);
        int[] newTracks = new int[pl.getTracks().length + tracks.length];
        System.arraycopy(pl.getTracks(), 0, newTracks, 0, pl.getTracks().length);
        // Copies the new ids into the tail, starting right after the old ones.
        System.arraycopy(tracks, 0, newTracks, newTracks.length - tracks.length, tracks.length);
        pl.setTracks(newTracks);
        // Writes the changed playlist through to the database.
        sync();
    }

    @Override
    public void addTrack(int path) throws MediaDBException {

    }

	@Override
	public Track findTrack(String title, String album) throws MediaDBException {
		// Looks up the id by title and album, then loads the track under that id.
		int id = MediaDB.getInstance().findTrackID(title, album);
		return (Track)MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK,id);
	}

    @Override
    public int[] getAlphabetIndex(IMediaDB.CATEGORY_TYPE categoryType) throws MediaDBException {
        return MediaDB.getInstance().getAlphabetIndex(categoryType);
    }

    @Override
    public Category[] getCategories() {
        return mCategories;
    }

    @Override
    public Category getCategory(IMediaDB.CATEGORY_TYPE categoryType) throws MediaDBException {
        // Linear search returning the first category of the requested type; types outside the
        // five, such as covers or tracks, raise NOT_SUPPORTED.
        Category category = null;
        for (Category c : mCategories) {
            if (c.getType() == categoryType) {
                category = c;
                break;
            }
        }

        if (category == null)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);

        return category;
    }

    @Override
    public Cover getCover(int i) throws MediaDBException {
        return (Cover) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS, i);
    }


    @Override
    public Track getTrack(int i) throws MediaDBException {
        return (Track) MediaDB.getInstance().getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK, i);
    }

    @Override
    public boolean isReady() {
        return MediaDB.isReadyForOperation();
    }

    @Override
    public boolean isScanned() {
        // Reports the GMusic background sync state instead of a local media scan.
        return GMusicBGService.GMusicSyncData.isSync();
    }

    @Override
    public void removePlaylist(Playlist playlist) throws MediaDBException {
        MediaDB.getInstance().removeCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, playlist.getID());
    }

    @Override
    public void removeTrack(int path) throws MediaDBException {

    }

    @Override
    public void setMediaPath(String path) {
                MediaDB.setMediaPath(path);
    }

    @Override
    public void sync() throws MediaDBException {
        MediaDB.getInstance().sync();
    }

}
