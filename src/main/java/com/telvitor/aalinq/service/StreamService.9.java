package com.telvitor.aalinq.service;

import android.app.Service;
import android.os.AsyncTask;
import android.os.Bundle;
import com.telvitor.config.Config;
import com.telvitor.connect.AALinQConnect;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPathItem;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.Logger;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class StreamService extends Service implements IStreamService {
    private final MediaPlaybackHelper mMediaPlaybackHelper = new MediaPlaybackHelper();
    private final MediaControlWrapper mMediaControlWrapper = new MediaControlWrapper();
    private final AALinQConnect mAALinQConnect = new AALinQConnect();
    private volatile IPlugin mCurrentFocusedPlugin;
    private EnumSet<RestoreFlags> mRestoreFlags = EnumSet.noneOf(RestoreFlags.class);

    /**
     * Fetches further tracks for a category item off the main thread. When mPlayNextTrack is set,
     * it then advances to the next track, or stops if nothing usable was loaded. Otherwise it only
     * refreshes the UI.
     */
    private final class LoadMoreTracksTask extends AsyncTask<Void, Void, int[]> {
        private final IMediaControl.MEDIA_CONTROL_ORIGIN mMediaControlOrigin;
        private final CategoryItem mCategoryItem;
        private final boolean mPlayNextTrack;
        private Exception mException;

        private LoadMoreTracksTask(final IMediaControl.MEDIA_CONTROL_ORIGIN mediaControlOrigin,
                                   final CategoryItem categoryItem,
                                   final boolean playNextTrack) {
            mMediaControlOrigin = mediaControlOrigin;
            mCategoryItem = categoryItem;
            mPlayNextTrack = playNextTrack;
        }

        @Override
        protected void onPreExecute() {
            mMediaControlWrapper.onCallbackEvent(
                    mMediaControlOrigin,
                    IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE,
                    mMediaControlWrapper.getMediaState(mMediaControlOrigin));
        }

        public CategoryItem getCategoryItem() {
            return mCategoryItem;
        }

        public boolean isPlayNextTrack() {
            return mPlayNextTrack;
        }

        @Override
        protected int[] doInBackground(Void... params) {
            try {
                return mCategoryItem.getMoreTracks(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
            } catch (MediaDBException e) {
                Logger.e("StreamService", "Get more tracks failed: " + e.getMessage());
                // Kept so onPostExecute can tell a failed load from an empty one, since both
                // return an empty array.
                mException = e;
                return new int[0];
            }
        }

        @Override
        protected void onPostExecute(int[] result) {
            if (isCancelled()) {
                return;
            }

            Logger.d("StreamService", "Load more tracks finished: " + result.length);

            // Without play-next, only the UI for the current item's category type is refreshed,
            // and playback is left unchanged.
            if (!mPlayNextTrack) {
                IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(mMediaControlOrigin);
                if (mediaState.mCategoryItem != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("EVENT_ARG_UPDATE_UI_CATEGORY_TYPE", mediaState.mCategoryItem.getType());
                    sendStreamServiceEvent(IStreamService.SERVICE_EVENT.SERVICE_EVENT_UPDATE_UI, bundle);
                }
                return;
            }

            // This is the same 0x10 mask that restoreState applies to the saved playback flags as
            // repeatFlag.
            boolean isRepeatCurrent = (mMediaPlaybackHelper.getPlayerModeFlags() & 0x10) == 16;

            // An empty result stops playback unless the 0x10 (repeat-current) bit is set and the
            // load did not fail. With that bit set, an empty but successful load still advances to
            // the next track.
            if (result.length == 0 && (!isRepeatCurrent || mException != null)) {
                stopTrack();
                // The task has already finished, so this only makes isCancelled() return true from
                // now on.
                cancel(false);

                mMediaControlWrapper.onCallbackEvent(
                        mMediaControlOrigin,
                        IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE,
                        mMediaControlWrapper.getMediaState(mMediaControlOrigin));
            } else {
                try {
                    setTrack(mMediaPlaybackHelper.getNextTrack(getCategoryForCurrentCategoryItem(mMediaControlOrigin)), 0L);
                    mMediaControlWrapper.onCallbackEvent(
                            mMediaControlOrigin,
                            IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK,
                            mMediaControlWrapper.getMediaState(mMediaControlOrigin));
                } catch (MediaDBException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Loads every leaf track of a category item in the background. It then sets track 0 of the
     * item path at position 0 and starts playback if needed; an empty result stops playback
     * instead.
     */
    private final class LoadTracksTask extends AsyncTask<Void, Void, int[]> {

        private IMediaControl.MEDIA_CONTROL_ORIGIN mMediaControlOrigin;
        private IMediaDB.CATEGORY_TYPE mCategoryType;
        private CategoryItem mCategoryItem;
        private MediaPathItem[] mItemPath;

        LoadTracksTask(IMediaControl.MEDIA_CONTROL_ORIGIN mediaControlOrigin, IMediaDB.CATEGORY_TYPE categoryType, MediaPathItem[] itemPath, CategoryItem categoryItem) {
            mMediaControlOrigin = mediaControlOrigin;
            mCategoryType = categoryType;
            mItemPath = itemPath;
            mCategoryItem = categoryItem;
        }

        public CategoryItem getCategoryItem() {
            return mCategoryItem;
        }

        @Override
        protected void onPreExecute() {
            Logger.d("StreamService", "Start loading tracks for categoryItem: " + mCategoryItem);

            mMediaControlWrapper.onCallbackEvent(
                    mMediaControlOrigin,
                    IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE,
                    mMediaControlWrapper.getMediaState(mMediaControlOrigin));
        }

        @Override
        protected int[] doInBackground(Void... params) {
            try {
                return mCategoryItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
            } catch (MediaDBException e) {
                Logger.e("StreamService", "Load tracks failed: " + e.getMessage());
                // A failed load is handled like an empty category: onPostExecute stops playback.
                return new int[0];
            }
        }

        @Override
        protected void onPostExecute(int[] result) {
            if (isCancelled()) {
                return;
            }

            if (result.length != 0) {
                Logger.d("StreamService", "Load tracks finished: " + result.length);

                IMediaControl.MediaState mediaState = mMediaControlWrapper.getMediaState(mMediaControlOrigin);
                if (mediaState.mCategoryItem != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("EVENT_ARG_UPDATE_UI_CATEGORY_TYPE", mediaState.mCategoryItem.getType());
                    sendStreamServiceEvent(IStreamService.SERVICE_EVENT.SERVICE_EVENT_UPDATE_UI, bundle);
                }

                mMediaControlWrapper.onEvent(
                        mMediaControlOrigin,
                        IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK,
                        mCategoryType,
                        mItemPath,
                        0,
                        0);
                // This uses the state read before SET_TRACK, so PLAY is sent only if playback was
                // not already running.
                if (mediaState.mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                    mMediaControlWrapper.onEvent(
                            mMediaControlOrigin,
                            IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                }
            } else {
                stopTrack();
                cancel(false);
                mMediaControlWrapper.onCallbackEvent(
                        mMediaControlOrigin,
                        IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE,
                        mMediaControlWrapper.getMediaState(mMediaControlOrigin));
            }
        }
    }

    enum RestoreFlags {
        Restore,
    }

    /**
     * Forwards every callback event to AALinQConnect and the service's listeners, and persists
     * playback position and play state to the focused plugin's preferences.
     */
    private final class MediaControlWrapper implements IMediaControl {

        private final IMediaControlCallback mControllableMediaControlCallback = new MediaControlCallback();
        private IMediaControl mControllableMediaControl;
        private IMediaControl.MEDIA_CONTROL_ORIGIN mLastMediaControlSeekOrigin;
        private long mLastMediaControlSeekTime;
        private boolean mControllableHasStreamCache;
        private boolean mIsControllable = false;
        private long mTimeSavedMediaState = 0;
        private Boolean mIsPlayedLastSavedState;

        private void clear() {
            mControllableMediaControl = null;
        }

        /**
         * Listeners are notified before anything is persisted.
         */
        private void onCallbackEvent(MEDIA_CONTROL_ORIGIN origin, MEDIA_STATE_CHANGED_EVENT event, MediaState mediaStateGUI) {
            mAALinQConnect.onMediaStateChanged(origin, event, mediaStateGUI);
            StreamService.this.sendStreamServiceEvent(origin, event, mediaStateGUI);

            long trackPlaybackPosition = mediaStateGUI.mTrackPlaybackPosition;

            // Position updates are persisted every 5 seconds; seeks are persisted right away
            if (event == MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION ||
                    event == MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_PLAYBACK_UPDATE) {
                long timeSecond = trackPlaybackPosition / 1000L;
                // Only the first update of every fifth whole second is persisted, and second 0
                // never is. For example, 15 020 ms and 15 900 ms both give second 15, so only the
                // first is saved; 12 345 ms gives 12 and is skipped.
                if (timeSecond != 0 && timeSecond % 5 == 0 && timeSecond != mTimeSavedMediaState) {
                    mTimeSavedMediaState = timeSecond;
                    saveMediaStateTrackPlaybackPosition(trackPlaybackPosition);
                }
            } else if (event == MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_SEEK) {
                // Recording the seek's second stops a position update within that same second from
                // saving again. For example, a seek to 10 400 ms stores 10, so later ticks at 10
                // xxx ms are skipped.
                mTimeSavedMediaState = trackPlaybackPosition / 1000L;
                saveMediaStateTrackPlaybackPosition(trackPlaybackPosition);
            }

            switch (event) {
                case MEDIA_STATE_CHANGED_ALL:
                    saveNeedAutoPlayOnStartDelayed();
                    mIsPlayedLastSavedState = null;
                    break;
                case MEDIA_STATE_CHANGED_TRACK_STATE: {
                    // The null check must come first, because comparing the Boolean to a boolean
                    // unboxes it. Only a switch between playing and not playing is saved. Any
                    // other event resets the field to null, so the next track-state event always
                    // saves.
                    if (mIsPlayedLastSavedState == null || (mIsPlayedLastSavedState != (mediaStateGUI.mPlaybackState == MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY))) {
                        mIsPlayedLastSavedState = mediaStateGUI.mPlaybackState == MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
                        saveNeedAutoPlayOnStartDelayed();
                    } else {
                        Logger.e("ignore same state: " + (mediaStateGUI.mPlaybackState == MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY));
                    }
                }
                break;
                default:
                    mIsPlayedLastSavedState = null;
                    break;
            }

        }

        private void repeatCurrentCategoryItem(MEDIA_CONTROL_ORIGIN origin) {
            // Restarts the current item path from track 0 at position 0.
            MediaPathItem[] mediaPathItems = MediaPathUtils.convertPathItems(mMediaPlaybackHelper.getPathCategoryItems());
            onEvent(origin, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, mMediaPlaybackHelper.getCategoryType(origin), mediaPathItems, 0, 0);
        }

        private void restoreState() {
            // The volatile field is read once, so one plugin is used for the whole method even if
            // focus changes meanwhile.
            final IPlugin plugin = mCurrentFocusedPlugin;
            // With no focused plugin, or the REMOTECTRL plugin, nothing is restored.
            // saveMediaState and saveMediaStateTrackPlaybackPosition use the same guard.
            if (plugin == null || plugin.getID() == PluginID.REMOTECTRL) {
                return;
            }

            IMediaDB.OPERATION_PRIORITY op = IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;

            try {
                PluginPreferences pluginPreferences = plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
                IMediaDB.CATEGORY_TYPE rootCategoryType = pluginPreferences.getMediaStateRootCategoryType();
                IMediaDB.CATEGORY_TYPE itemCategoryType = pluginPreferences.getMediaStateCategoryItemType();
                List<PluginPreferences.CategoryItemData> path = pluginPreferences.getMediaPath();
                boolean mediaStateNeedAutoPlay = pluginPreferences.isMediaStateNeedAutoPlay();

                IMediaDB mediaDB = plugin.getMediaDB();
                if (mediaDB != null) {
                    if (rootCategoryType != null && itemCategoryType != null && path != null) {
                        Category rootCategory = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, rootCategoryType);
                        ArrayList<CategoryItem> pathCategoryItems = new ArrayList<>();
                        CategoryItem savedCategoryItem = null;
                        // The path is rebuilt top-down: the first entry is looked up in the root
                        // category, and each later entry as a child of the previous item. An empty
                        // path leaves savedCategoryItem null, which the fallback below handles.
                        for (int i = 0; i < path.size(); i++) {
                            PluginPreferences.CategoryItemData catItemPath = path.get(i);
                            savedCategoryItem = (i == 0) ? rootCategory.getItem(catItemPath.mID) : savedCategoryItem.getCategoryItem(catItemPath.mType, catItemPath.mID);
                            pathCategoryItems.add(savedCategoryItem);
                        }
                        if (savedCategoryItem == null) {
                            savedCategoryItem = rootCategory.getItem(pluginPreferences.getMediaStateCategoryItemID());
                        }

                        int trackIndex = pluginPreferences.getMediaStateTrackIndex();
                        int[] realtimeTracks = savedCategoryItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, op);
                        // The saved track may no longer be in the list; fall back to the default playlist then
                        if (trackIndex >= realtimeTracks.length) {
                            throw new MediaDBException("Track not found");
                        }
                        savedCategoryItem.getTrack(realtimeTracks[trackIndex]);

                        // The random stack is restored only when no controllable media control is
                        // set. saveMediaState stores it under the same condition.
                        if (mControllableMediaControl == null) {
                            mMediaPlaybackHelper.setRandomStack(pluginPreferences.getMediaStateRandomStack());
                        }

                        final int flags = pluginPreferences.getMediaStatePlaybackFlags();
                        // These are passed on as masked values (16 or 0, 8 or 0), not as booleans.
                        final int repeatFlag = flags & 0x10;
                        final int randomFlag = flags & 8;

                        int itemsCount = pathCategoryItems.size();

                        // Without the Restore flag, the saved path, track index and position are
                        // applied through SET_TRACK. With it, only the helper's current track is
                        // set again at the saved position.
                        if (!mRestoreFlags.contains(RestoreFlags.Restore)) {
                            this.onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, rootCategory.getType(), MediaPathUtils.convertPathItems(pathCategoryItems.toArray(new CategoryItem[itemsCount])), trackIndex, (int) pluginPreferences.getMediaStateTrackPlaybackPosition());
                        } else {
                            Logger.d("StreamService", "Restore last IStreamCache");
                            StreamService.this.setTrack(mMediaPlaybackHelper.getCurrentTrack(), pluginPreferences.getMediaStateTrackPlaybackPosition());
                        }

                        this.onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_REPEAT, repeatFlag);
                        this.onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_RANDOM, randomFlag);

                        // Autoplay on restore happens only on VLine and only if the saved state
                        // asked for it.
                        if (Config.isVLine() && mediaStateNeedAutoPlay) {
                            this.onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                        }

                        // Returning here means the saved state was applied. Reaching the code
                        // below means it was absent, incomplete, or could not be loaded.
                        return;
                    }
                }
            } catch (MediaDBException | IPlugin.NotSupportedException e) {
                Logger.e(e.getMessage());
            }

            // Default playback starts from playlists item 0. If that item has no tracks, it is
            // first filled with every track of songs item 0, then played from track 0 at position
            // 0.
            try {
                final IMediaDB mediaDB = plugin.getMediaDB();
                if (mediaDB != null) {
                    Category playlistsCategory = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                    CategoryItem allPlaylists = playlistsCategory.getItem(0);

                    if (allPlaylists.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, op).length == 0) {
                        Category songCategory = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                        final int allTracksID = 0;
                        CategoryItem allTracks = songCategory.getItem(allTracksID);
                        allPlaylists.setTracks(allTracks.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, op));
                    }
                    this.onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, playlistsCategory.getType(),
                            MediaPathUtils.convertPathItems(allPlaylists), 0, 0);
                }
            } catch (IPlugin.NotSupportedException | MediaDBException e) {
                Logger.e(e.getMessage());
            }
        }

        private void saveMediaState(MediaState state) {
            final IPlugin plugin = mCurrentFocusedPlugin;
            if (plugin == null || plugin.getID() == PluginID.REMOTECTRL) {
                return;
            }

            try {
                PluginPreferences preferences = plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID);
                preferences.saveMediaState(state);
                if (mControllableMediaControl == null) {
                    plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID).saveMediaStateRandomStack(mMediaPlaybackHelper.getRandomStack());
                }

                final CategoryItem categoryItem = state.mCategoryItem;

                // Only playlist items keep their own last track index and position as item
                // properties.
                if (categoryItem != null && (categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS ||
                        categoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS)) {
                    final int trackIndex = state.mTrackIndex;
                    final long trackPlaybackPosition = state.mTrackPlaybackPosition;
                    categoryItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX, trackIndex);
                    categoryItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED, trackPlaybackPosition);
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }

        /**
         * Only these control events schedule a delayed autoplay save; all others are ignored here.
         */
        private void saveMediaStateByMediaControlEvent(MEDIA_CONTROL_EVENT event) {
            switch (event) {
                case MEDIA_CONTROL_PLAY:
                case MEDIA_CONTROL_PAUSE:
                case MEDIA_CONTROL_STOP:
                case MEDIA_CONTROL_SET_TRACK:
                case MEDIA_CONTROL_NEXT_TRACK:
                case MEDIA_CONTROL_PREV_TRACK:
                case MEDIA_CONTROL_NEXT_CATEGORY_ITEM:
                case MEDIA_CONTROL_PREV_CATEGORY_ITEM:
                case MEDIA_CONTROL_SET_TRACK_PLAYING_NOW:
                    saveNeedAutoPlayOnStartDelayed();
                    break;
            }
        }

        private void saveMediaStateTrackPlaybackPosition(long trackPlaybackPosition) {
            final IPlugin plugin = mCurrentFocusedPlugin;
            if (plugin == null || plugin.getID() == PluginID.REMOTECTRL) {
                return;
            }

            plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID).setMediaStateTrackPlaybackPosition(trackPlaybackPosition);
        }
    }
}
