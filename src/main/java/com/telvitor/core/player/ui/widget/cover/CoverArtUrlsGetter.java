/*
 * Background task that gathers candidate covers for one track: the album's cover, the track's own
 * cover, every cover listed for the track's folder, then results that online searches append, run
 * in the order CoverArtResoursesDialog.getPriorities returns. Local entries carry a null URL and a
 * Cover. Cancellation is checked between stages, and a timer force-cancels the in-flight HTTP
 * client after TIME_RUN_TASK. run returns the list, possibly partial.
 */
package com.telvitor.core.player.ui.widget.cover;

import android.text.TextUtils;

import com.telvitor.core.player.App;
import com.telvitor.core.player.bg.AbstractBgTask;
import com.telvitor.core.player.utils.searchcover.HttpClient;
import com.telvitor.core.player.utils.searchcover.SearchLastFm;
import com.telvitor.core.player.utils.searchcover.SearchMusicbrainz;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Track;
import com.telvitor.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CoverArtUrlsGetter extends AbstractBgTask {

    public static final String TAG = CoverArtUrlsGetter.class.getSimpleName();

    /**
     * 20 * 1000 = 20000 ms before the timer cancels the current search client.
     */
    public static final int TIME_RUN_TASK = 20 * 1000; // 20sec

    private Track mTrack = null;
    private HttpClient mHttpClient = null;
    /**
     * Handed to each search client, which appends to it; isCoverAdded checks duplicates against
     * it.
     */
    private List<CoverData> result;
    private Timer mTimerStop;

    public static class CoverData {
        private String url = "";
        private Cover cover = null;

        public CoverData(String url, Cover cover) {
            super();

            this.url = url;
            this.cover = cover;
        }

        public Cover getCover() {
            return cover;
        }

        public String getUrl() {
            return url;
        }
    }

    public CoverArtUrlsGetter(Track track) {
        mTrack = track;

        result = new ArrayList<CoverData>();
    }

    /**
     * True means skip: the cover has no positive size and no non-empty file at its full name, or
     * an entry with the same ID is already listed. A null cover throws, and every caller catches
     * that, so null covers are skipped.
     */
    private boolean isCoverAdded(Cover cover) throws MediaDBException {
        if (result == null || cover == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
        }
        boolean noFile = true;

        String filename = cover.getFullName();
        if(!TextUtils.isEmpty(filename)) {
            File file = new File(filename);
            if(file.exists() && file.length() > 0) {
                noFile = false;
            }
        }
        // A cover without any image data is reported as added so it is skipped
        if(cover.getSize() <= 0 && noFile) {
            return true;
        }

        for (CoverData data : result) {
            Cover item = data.getCover();
            if (item != null && item.getID() == cover.getID()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public void forceCancel() {
        // Besides the base cancellation this stops the current network search and the timer; local
        // stages only notice through isCancelled.
        super.forceCancel();

        if (mHttpClient != null) {
            mHttpClient.forceCancel();
        }

        if (mTimerStop != null) {
            mTimerStop.cancel();
        }

        if (Logger.DEBUG) Logger.d(TAG, "stop task by forceCancel()");
    }

    @Override
    public Object run() {

        if (Logger.DEBUG) Logger.d(TAG, "start cover task");

        mTimerStop = new Timer();
        // Fires once and cancels only the client held in mHttpClient at that moment; it does not
        // mark the task cancelled.
        mTimerStop.schedule(new TimerTask() {
            @Override
            public void run() {

                if (mHttpClient != null) {
                    mHttpClient.forceCancel();
                }

                if (Logger.DEBUG) Logger.d(TAG, "stop task after " + TIME_RUN_TASK + "ms");
            }

        }, TIME_RUN_TASK);

		try {
            // A MediaDBException in this block skips only the album cover and the task goes on.
            Cover coverAlbum = mTrack.getAlbum().getCover();

            if(!isCoverAdded(coverAlbum)) {
                result.add(new CoverData(null, coverAlbum));
            }

		} catch (MediaDBException ignored) {
        }

        if(isCancelled()) return result;

        try {
            Cover coverTrack = mTrack.getCoverFromTrack();

            if(!isCoverAdded(coverTrack)) {
                result.add(new CoverData(null, coverTrack));
            }

        } catch (MediaDBException ignored) {
        }

        if(isCancelled()) return result;

        try {

            // The outer catch covers a failing folder lookup; the inner one skips one unreadable
            // cover and keeps the loop going.
            int[] covers = mTrack.getFolder().getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS);
            if (covers != null) {
                for (int id : covers) {
                    try {
                        Cover coverFolder = App.getPlayerManager().getMediaDB().getCover(id);
                        if(coverFolder != null) {
                            if(!isCoverAdded(coverFolder)) {
                                result.add(new CoverData(null, coverFolder));
                            }
                        }
                    } catch (MediaDBException ignored) {
                    }
                }
            }

        } catch (MediaDBException ignored) {
        }

        if(isCancelled()) return result;

        if (Logger.DEBUG) Logger.d(TAG, mTrack.toString());

        int[] priorities = CoverArtResoursesDialog.getPriorities();

        for (int current : priorities) {

            if (isCancelled()) break;

            // Priority 2 picks SearchMusicbrainz and any other value SearchLastFm, so an unknown
            // value still searches and a repeated value searches twice.
            switch (current) {

                case 2:
                    mHttpClient = new SearchMusicbrainz();
                    mHttpClient.searchUrlImage(result, mTrack);
                    break;

                default:
                    mHttpClient = new SearchLastFm();
                    mHttpClient.searchUrlImage(result, mTrack);
                    break;
            }
        }

        // Stopped on normal completion so the timer does not fire after the searches are done.
        if (mTimerStop != null) {
            mTimerStop.cancel();
        }

	    for (CoverData data : result) {
		    if (data.getUrl() != null)
			    Logger.d(TAG, "[URI] [LASTFM] " + data.getUrl());
	    }

        return result;
    }
}
