/*
 * Bridges a remote media controller to the IMediaControl interface in both directions. Control
 * events (play, pause, stop, next, previous, seek, set track) are forwarded to the
 * IRemoteController, and its listener callbacks (play state, metadata) update local fields that
 * are pushed to every registered callback as a fresh MediaState snapshot. The current track is
 * tracked as a rolling index over three slots, 0 to 2, which matches the three track ids the media
 * DB reports; a 500 ms window after each accepted change keeps a second change from counting
 * twice. A main-looper Handler advances the playback position by 1000 ms each second while the
 * remote reports state 3 or 8, but it only reports back once startPositionUpdates has linked it to
 * this object.
 */
package com.telvitor.plugin.remotectrl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPathItem;
import com.telvitor.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class RemoteControllerMediaControl implements IMediaControl, IRemoteController.IRemoteControllerListener {

    private static final String logTag = RemoteControllerMediaControl.class.getSimpleName();

    /**
     * Copy-on-write lets callbacks be added or removed while notifyCallbacks is iterating, since
     * iteration runs over a snapshot; adding the same callback twice keeps one entry.
     */
    private final Set<IMediaControlCallback> callbacks = new CopyOnWriteArraySet<>();
    private final PositionUpdater positionUpdater;
    private final IRemoteController remoteController;
    /**
     * Not reassigned in this class; it is copied as-is into every MediaState snapshot.
     */
    private IMediaControl.MEDIA_CONTROL_EVENT controlEvent = MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP;

    private RemoteControllerMediaDB mediaDB;
    private RemoteControllerMediaDB.Track currentTrack;
    /**
     * Last position reported to listeners, in milliseconds, written by play-state updates and by
     * each ticker tick through setPosition.
     */
    private long playbackPosition = 0L;
    private IMediaControl.MEDIA_PLAYBACK_STATE playbackState = IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
    /**
     * Slot 0 to 2 of the current track, or -1 before any track is known; every change wraps modulo
     * 3 to match the three ids the DB items return.
     */
    private int trackIndex;
    /**
     * Gives each Track built from metadata its own id; it grows on every metadata update, even
     * when the song is unchanged.
     */
    private int trackCounter;
    /**
     * Wall-clock time in ms of the last accepted track change; starting at 0 makes the first
     * change always pass the 500 ms check.
     */
    private long lastTrackChangeTime;

    /**
     * Cancels the pending tick only; a later play-state update with state 3 or 8 starts ticking
     * again.
     */
    public void stopPositionUpdates() {
        positionUpdater.setRunning(false);
    }

    RemoteControllerMediaControl(IRemoteController remoteController,
                                 RemoteControllerMediaDB mediaDB) {
        this.mediaDB = mediaDB;
        this.remoteController = remoteController;
        trackIndex = -1;
        // The ticker is created unlinked; until startPositionUpdates runs its ticks count silently
        // and notify no one.
        positionUpdater = new PositionUpdater();
        lastTrackChangeTime = 0L;
    }

    @Override
    public void addCallback(IMediaControl.IMediaControlCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public IMediaControl.MediaState getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN origin) {
        // The origin is ignored; each call builds a new snapshot from the current fields.
        return buildMediaState();
    }

    @Override
    public IMediaControl.PLAYER_CONTROL_ERROR onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN origin,
            IMediaControl.MEDIA_CONTROL_EVENT event) {
        // TODO remove copy-paste
        switch (event) {
            case MEDIA_CONTROL_PLAY: {
                if (RemoteControllerLogger.enabled)
                    RemoteControllerLogger.logDebug(logTag, "MEDIA_CONTROL_PLAY");
                // A NotInitializedException is printed and swallowed here and in the cases below,
                // so the caller still receives NO_ERROR.
                try {
                    remoteController.play();
                } catch (IRemoteController.NotInitializedException e) {
                    e.printStackTrace();
                }
                break;
            }

            case MEDIA_CONTROL_PAUSE: {
                if (RemoteControllerLogger.enabled)
                    RemoteControllerLogger.logDebug(logTag, "MEDIA_CONTROL_PAUSE");
                try {
                    remoteController.pause();
                } catch (IRemoteController.NotInitializedException e) {
                    e.printStackTrace();
                }
                break;
            }

            case MEDIA_CONTROL_STOP: {
                if (RemoteControllerLogger.enabled)
                    RemoteControllerLogger.logDebug(logTag, "MEDIA_CONTROL_STOP");
                try {
                    remoteController.stop();
                } catch (IRemoteController.NotInitializedException e) {
                    e.printStackTrace();
                }
                break;
            }

            case MEDIA_CONTROL_NEXT_TRACK: {
                if (RemoteControllerLogger.enabled)
                    RemoteControllerLogger.logDebug(logTag, "MEDIA_CONTROL_NEXT_TRACK");
                // Debounce: with the last change at t=1000, a request at t=1300 (300 ms later) is
                // dropped, while one at t=1600 (600 ms) is sent and becomes the new reference
                // time.
                long now = new Date().getTime();
                try {
                    if (now - lastTrackChangeTime > 500) {
                        remoteController.next();
                        // Restarts the ticker's count for the new track; playbackPosition itself
                        // changes only at the next tick or play-state update.
                        positionUpdater.setPosition(0);
                        // Wraps forward: 2 becomes 0, and the initial -1 becomes 0.
                        trackIndex = (trackIndex + 1) % 3;
                        lastTrackChangeTime = now;
                    }
                } catch (IRemoteController.NotInitializedException e) {
                    e.printStackTrace();
                }
                break;
            }

            case MEDIA_CONTROL_PREV_TRACK: {
                if (RemoteControllerLogger.enabled)
                    RemoteControllerLogger.logDebug(logTag, "MEDIA_CONTROL_PREV_TRACK");
                long now = new Date().getTime();
                try {
                    if (now - lastTrackChangeTime > 500) {
                        remoteController.previous();
                        positionUpdater.setPosition(0);
                        // Adding 3 keeps the operand non-negative before the modulo: 0 becomes 2,
                        // and the initial -1 becomes 1.
                        trackIndex = (trackIndex - 1 + 3) % 3;
                        lastTrackChangeTime = now;
                    }
                } catch (IRemoteController.NotInitializedException e) {
                    e.printStackTrace();
                }
                break;
            }

        }
        // Every event, handled or not, reports NO_ERROR.
        return IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    @Override
    public void removeCallback(IMediaControl.IMediaControlCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * The anonymous MediaState copies the current fields in its instance initializer, so each
     * snapshot is fixed at creation and later field changes do not alter it.
     */
    private IMediaControl.MediaState buildMediaState() {
        return new MediaState() {
            {
                mTrackPlaybackPosition = playbackPosition;
                mTrackIndex = trackIndex;
                CategoryItem categoryItem;
                try {
                    // The category item comes from the playlists category's item 0; a DB failure
                    // leaves it null instead of failing the snapshot.
                    categoryItem = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).
                            getItem(0);
                } catch (MediaDBException e) {
                    categoryItem = null;
                }
                mCategoryItem = categoryItem;
                mPlaybackState = playbackState;
                mControlEvent = controlEvent;
                // currentTrack stays null until the first onMetadataUpdate; the block below then
                // overrides position, index and state so listeners see a stopped, empty player
                // whatever the stored fields hold.
                mTrack = currentTrack;

                // Reset track.
                if (mTrack == null) {
                    mTrackPlaybackPosition = 0;
                    mTrackIndex = -1;
                    mPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                }
            }
        };
    }

    void startPositionUpdates() {
        // Only links the ticker back to this object through a weak reference; ticking itself
        // starts when a play-state update calls setRunning(true).
        positionUpdater.setControl(this);
    }

    private void notifyCallbacks(final IMediaControl.MEDIA_CONTROL_ORIGIN origin,
                                 final IMediaControl.MEDIA_STATE_CHANGED_EVENT what,
                                 final IMediaControl.MediaState state) {
        // Callbacks run synchronously on the calling thread, which is the main looper for
        // ticker-driven position updates.
        for (IMediaControl.IMediaControlCallback callback : callbacks)
            callback.onMediaStateChanged(origin, what, state);
    }

    private void notifyStateChanged(final IMediaControl.MEDIA_CONTROL_ORIGIN origin,
                                    final IMediaControl.MEDIA_STATE_CHANGED_EVENT what) {
        notifyCallbacks(origin, what, getMediaState(origin));
    }

    @Override
    public void onPlayStateUpdate(IRemoteController.PlayState playState) {
        // A position of -1 is stored here as-is but not passed to the ticker, which keeps counting
        // from its previous value.
        playbackPosition = playState.statePosition;
        // The position advances locally only in states 3 and 8.
        positionUpdater.setRunning(playState.state == 3 ||
                playState.state == 8);
        if (playState.statePosition != -1L) {
            positionUpdater.setPosition(playState.statePosition);
        }
        // States other than 1, 2, 3 and 8 update the position fields but leave playbackState
        // unchanged and send no notification.
        switch (playState.state) {
            case 1:
                playbackState = IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                notifyStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            case 2:
                playbackState = IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
                notifyStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
            case 3:
            case 8:
                playbackState = IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
                notifyStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
                break;
        }
    }

    @Override
    public void onPlayerInfoUpdate(IRemoteController.PlayerInfo info) {
    }

    @Override
    public void onMetadataUpdate(IRemoteController.Metadata metadata) {

        // metadata.albumArtist fills the Track's fifth field, the one returned for the GENRE
        // property and compared by isSameTrack.
        RemoteControllerMediaDB.Track track = new RemoteControllerMediaDB.Track(
                trackCounter++,
                metadata.title,
                metadata.artist,
                metadata.album,
                metadata.albumArtist,
                metadata.duration);

        Bitmap artwork = metadata.artwork;
        if (null != artwork) {
            // Keep a copy of the bitmap unless it is already recycled.
            try {
                // The copy is made mutable; the catch of Throwable also covers errors such as
                // running out of memory, in which case artwork still points to the original
                // bitmap.
                if (!artwork.isRecycled())
                    artwork = artwork.copy(artwork.getConfig(), true);
            } catch (Throwable e) {
            }
            try {
                // A failure to store the cover is printed and the track is still used without it.
                track.getCover().setBitmap(artwork);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        long now = new Date().getTime();
        // Example: next() at t=0 moves the index to 1; metadata for the new song at t=200 falls
        // inside the window, so the index stays 1 and is not advanced twice. Metadata for a
        // different song at t=900 moves it to 2.
        if (now - lastTrackChangeTime > 500) {
            if (!track.isSameTrack(currentTrack)) {
                trackIndex = (trackIndex + 1) % 3;
            }
            // Outside the window the reference time is refreshed even when the song is the same.
            lastTrackChangeTime = now;
        }
        // The track is replaced on every update, even a repeat of the same song, so listeners
        // always get the latest artwork and duration.
        currentTrack = track;

        try {
            // For the songs category getItem returns the shared all-songs item whatever the index,
            // so setTrack makes the new track visible to every DB query.
            CategoryItem item = mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                    IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(trackIndex);
            if (item instanceof RemoteControllerMediaDB.AllSongsItemRemoteController) {
                ((RemoteControllerMediaDB.AllSongsItemRemoteController) item).setTrack(track);
            }
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        // Metadata changes are reported as a track change, unlike the TRACK_STATE events from
        // play-state updates.
        notifyStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
    }

    // Seek events
    @Override
    public IMediaControl.PLAYER_CONTROL_ERROR onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN origin,
                                 IMediaControl.MEDIA_CONTROL_EVENT event,
                                 int argTime) {
        // Only SEEK is handled; any other event is ignored and still returns NO_ERROR.
        switch (event) {
            case MEDIA_CONTROL_SEEK: {
                if (RemoteControllerLogger.enabled)
                    RemoteControllerLogger.logDebug(logTag, "MEDIA_CONTROL_SEEK to " + argTime);
                try {
                    remoteController.seekTo(argTime);
                } catch (IRemoteController.NotInitializedException e) {
                    e.printStackTrace();
                }
                // The ticker's count is set even if the remote controller threw, so the displayed
                // position follows the request.
                positionUpdater.setPosition(argTime);
                break;
            }

        }
        return IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    /**
     * Called by the ticker on the main looper each second; it stores the count and notifies
     * listeners of a position change.
     */
    private void setPosition(long position){
        playbackPosition = position;
        notifyStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION);
    }

    @Override
    public IMediaControl.PLAYER_CONTROL_ERROR onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN origin,
                                                      IMediaControl.MEDIA_CONTROL_EVENT event,
                                 IMediaDB.CATEGORY_TYPE playlistType, MediaPathItem[] argTracks, int argTrackID, int position) {
        // With three slots, any other slot is exactly one step away. Example: current 1, target 0
        // gives previous(); current 0, target 2 wraps and also gives previous(); current 0, target
        // 1 or current 2, target 0 gives next(). The playlist type, track list and position
        // arguments are not used.
        if (event == IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK) {
            Logger.d(logTag, "Track index = " + argTrackID + ". Current Track = " + trackIndex);
            // While the index is still -1 no remote command is sent, and the requested id is
            // simply adopted below.
            if(trackIndex!=-1) {
                long now = new Date().getTime();
                try {
                    if (now - lastTrackChangeTime > 500 && argTrackID != trackIndex) {
                        if ((argTrackID + 1) == trackIndex || (argTrackID == 2 && trackIndex == 0)) {
                            remoteController.previous();
                        } else {
                            remoteController.next();
                        }
                        positionUpdater.setPosition(0);
                        lastTrackChangeTime = now;
                    }
                } catch (IRemoteController.NotInitializedException e) {
                    e.printStackTrace();
                }
            }
            // The index follows the request even when the 500 ms window skipped the remote
            // command; for non-negative ids the modulo keeps it in 0 to 2.
            trackIndex = argTrackID % 3;
        }
        return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    void onIdle() {

    }

    /**
     * While running, advances the playback position by one second every second
     * and reports it to the media control.
     */
    private final static class PositionUpdater extends Handler {

        /**
         * Weak, so messages queued on the main looper do not keep the media control reachable
         * after its owners drop it.
         */
        private WeakReference<RemoteControllerMediaControl> controlRef;

        /**
         * Millisecond count kept separately from playbackPosition and copied into it on every
         * tick.
         */
        private long position;

        private PositionUpdater() {
            // Bound to the main looper, so ticks and the notifications they trigger run on the
            // main thread.
            super(Looper.getMainLooper());
        }

        private void setControl(RemoteControllerMediaControl control){
            controlRef = new WeakReference<>(control);
        }

        private void setPosition(long position) {
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            // Message code 1 is the only tick message this handler sends or removes.
            if (msg.what == 1) {
                position += 1000;
                RemoteControllerMediaControl control = null;
                if(null != controlRef){
                    control = controlRef.get();
                }
                // Rescheduling before notifying keeps the chain going even if a callback throws.
                scheduleNextTick();
                if(null != control) {
                    control.setPosition(this.position);
                }
            }
        }

        /**
         * Each call with true restarts the one-second wait, so calls arriving more often than once
         * a second keep postponing the next tick.
         */
        private void setRunning(boolean running) {
            if (running) {
                scheduleNextTick();
            } else {
                cancelTick();
            }
        }

        private void scheduleNextTick() {
            // Removing first guarantees that at most one tick is pending at a time.
            cancelTick();
            sendMessageDelayed(obtainMessage(1), 1000);
        }

        private void cancelTick() {
            removeMessages(1);
        }
    }

}
