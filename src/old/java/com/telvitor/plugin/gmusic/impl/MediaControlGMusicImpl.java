/*
 * Playback control kept as one lazily created instance, which also records when each track was
 * last listened to. getInstance builds it only when MediaDBInterface.getInstance() is non-null;
 * otherwise it returns null and tries again on the next call. The new instance is registered on
 * the event bus and its stream player control is set up, and invalidate() closes and unregisters
 * it. Track-change and all-change reports stamp the current track with the current Unix time, and
 * the shared MediaDB is synced after a run of such updates.
 */
package com.telvitor.plugin.gmusic.impl;

import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaDB;
import com.telvitor.plugin.generic.interfaces.LocalMediaControl;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;

public class MediaControlGMusicImpl extends LocalMediaControl {

    private static MediaControlGMusicImpl mediaControlSingleton = null;
    /**
     * Updates allowed before a sync; with the counter logic below, sync runs on the 21st update
     * and on every 21st after it.
     */
    private final int COUNT_UPDATE_TRACK_SYNC = 20;
    private int countUpdateLastTimeListened = 0;

    private MediaControlGMusicImpl() {
        super();
    }

    public static synchronized MediaControlGMusicImpl getInstance() {
        if (null == mediaControlSingleton) {
            IMediaDB mediaDBGMusicInterface = MediaDBInterface.getInstance();

            if (null != mediaDBGMusicInterface) {
                mediaControlSingleton = new MediaControlGMusicImpl();
                EventBusManager.registerEventListener(mediaControlSingleton);
                mediaControlSingleton.initStreamPlayerControl();
            }
        }

        return mediaControlSingleton;
    }

    /**
     * After this, the next getInstance() call builds and registers a new instance.
     */
    public static synchronized void invalidate() {
        if (null != mediaControlSingleton) {
            mediaControlSingleton.close();
            EventBusManager.unregisterEventListener(mediaControlSingleton);
            mediaControlSingleton = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Only the instance still held as the singleton unregisters, so an instance already
            // invalidated does not unregister twice.
            if (this == mediaControlSingleton) {
                EventBusManager.unregisterEventListener(mediaControlSingleton);
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    protected void reportChange(IMediaControl.MEDIA_CONTROL_ORIGIN mediaControlOrigin, IMediaControl.MEDIA_STATE_CHANGED_EVENT mediaStateChangedEvent) {
        super.reportChange(mediaControlOrigin, mediaStateChangedEvent);
        updateLastTimeListened(mediaStateChangedEvent);
    }

    @Override
    protected void reportChangeUI(IMediaControl.MEDIA_CONTROL_ORIGIN mediaControlOrigin, IMediaControl.MEDIA_STATE_CHANGED_EVENT mediaStateChangedEvent) {
        super.reportChangeUI(mediaControlOrigin, mediaStateChangedEvent);
        updateLastTimeListened(mediaStateChangedEvent);
    }


    /**
     * When changed the track is updated metaData of corresponding track in the library.
     *
     * @param mediaStateChangedEvent
     */
    private void updateLastTimeListened(IMediaControl.MEDIA_STATE_CHANGED_EVENT mediaStateChangedEvent) {
        try {
            // Only track changes and full changes update the timestamp; other events pass through
            // unchanged.
            if (mediaStateChangedEvent == IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK
                    || mediaStateChangedEvent == IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL) {


                Track track = mMediaDB.getTrack(mCurrentTrackID);
                track.setLastTimeListened(Utils.getCurrentTimeUnixTimestamp());
                MediaDB.getInstance().updateItem(track);

                if (Logger.DEBUG) {
                    String timeStringByTimeUnix = Utils.getStringByUnixTimestamp((int) track.getLastTimeListened());
                    Logger.d(MediaControlGMusicImpl.class.getSimpleName(), "MediaDB.updateItem time: "
                            + timeStringByTimeUnix + "; track: " + track);
                }

                // Trace: calls 1 to 20 raise the counter from 0 to 20, call 21 sees 20 >= 20,
                // syncs and resets it to 0.
                if (countUpdateLastTimeListened >= COUNT_UPDATE_TRACK_SYNC) {
                    MediaDB.getInstance().sync();
                    countUpdateLastTimeListened = 0;
                } else {
                    countUpdateLastTimeListened++;
                }
            }

        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }
}
