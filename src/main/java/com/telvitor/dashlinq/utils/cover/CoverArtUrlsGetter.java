/*
 * Collects candidate covers for one media item as a background task, first from the local media
 * database and then from online searches. run() starts a 20-second timer and gathers the item's
 * own cover, the cover of its track's album and every cover stored in the track's folder, dropping
 * empty and duplicate entries through needAddCoverToResult. It then asks Last.fm or MusicBrainz in
 * the order given by CoverArtResourcesDialog.getPriorities(). The timer and forceCancel() both
 * stop the search held in mCoverSearch, which run() replaces for each source, so a cancel ends
 * only the query under way.
 */
package com.telvitor.dashlinq.utils.cover;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.bg.AbstractBgTask;
import com.telvitor.dashlinq.ui.customElements.cover.CoverArtResourcesDialog;
import com.telvitor.dashlinq.utils.cover.search.CoverSearch;
import com.telvitor.dashlinq.utils.cover.search.lastfm.LastFmSearch;
import com.telvitor.dashlinq.utils.cover.search.musicbrainz.MusicBrainzSearch;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CoverArtUrlsGetter extends AbstractBgTask {

	/**
	 * Milliseconds after which the timer cancels the running online search: 20 * 1000 = 20000 ms.
	 */
	private static final int TIME_RUN_TASK = 20 * 1000;

	public static final int LASTFM = 0;
	/**
	 * Priority code that selects MusicBrainz; any other value in the priority array selects
	 * Last.fm.
	 */
	public static final int MUSICBRAINZ = 2;

	public final static String TAG = CoverArtUrlsGetter.class.getSimpleName();

	private final CategoryItem mCategoryItem;
	private Timer mTimerStop;
	/**
	 * Results in the order found: local covers first, each with a null URL, then online hits as
	 * the search classes return them.
	 */
	private final List<CoverData> mResult = new ArrayList<>();
	/**
	 * The search currently running, kept so forceCancel() and the timer can cancel it while run()
	 * waits on it.
	 */
	private CoverSearch mCoverSearch;

	public CoverArtUrlsGetter(CategoryItem categoryItem) {
		mCategoryItem = categoryItem;
	}

	private void cancelTimerTask() {
		if (mTimerStop != null) {
			mTimerStop.cancel();
		}
	}

	private void cancelCoverSearch() {
		if (mCoverSearch != null) {
			mCoverSearch.cancel();
		}
	}

	@Override
	public boolean isCancellable() {
		return true;
	}

	@Override
	public void forceCancel() {
		// Marks the task cancelled, then stops the running query and the timer so the run loop
		// starts no further source.
		super.forceCancel();

		cancelCoverSearch();

		cancelTimerTask();

		if (Logger.DEBUG) {
			Logger.d(TAG, "stop task by forceCancel()");
		}
	}

	@Override
	public Object run() {
		if (Logger.DEBUG) {
			Logger.d(TAG, "start cover task");
		}

		// A new Timer each run. When it fires it cancels only the current search without marking
		// the task cancelled, so the loop still starts any remaining sources.
		mTimerStop = new Timer();
		mTimerStop.schedule(new TimerTask() {
			@Override
			public void run() {
				cancelCoverSearch();
				if (Logger.DEBUG) {
					Logger.d(TAG, "stop task after " + TIME_RUN_TASK + "ms");
				}
			}
		}, TIME_RUN_TASK);

		try {
			// Each MediaDBException in the local steps is swallowed, so a failing lookup skips
			// only that source of covers.
			final CoverCategoryItem folderCover = mCategoryItem.getCover();
			if (needAddCoverToResult(mResult, folderCover)) {
				mResult.add(new CoverData(null, folderCover));
			}
		} catch (MediaDBException ignored) {
		}

		// Null for item types other than tracks, songs and albums; then only the item's own cover
		// is looked up and no online search runs.
		final TrackCategoryItem trackItem = getTrackByCategoryItem(mCategoryItem);
		if (trackItem != null) {
			try {
				final CoverCategoryItem albumCover = trackItem.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0).getCover();
				if (needAddCoverToResult(mResult, albumCover)) {
					mResult.add(new CoverData(null, albumCover));
				}
			} catch (MediaDBException ignored) {
			}

			try {
				final CategoryItem folder = trackItem.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, 0);
				// Cover IDs stored in the track's folder are resolved one by one through the
				// covers category; a failure on one ID skips only that ID.
				final int[] items = folder.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
				final Category coverCategory = StreamServiceConnection.get().getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS);

				CoverCategoryItem coverCategoryItem;
				for (int coverItem : items) {
					try {
						if ((coverCategoryItem = (CoverCategoryItem) coverCategory.getItem(coverItem)) != null) {
							if (needAddCoverToResult(mResult, coverCategoryItem)) {
								mResult.add(new CoverData(null, coverCategoryItem));
							}
						}
					} catch (MediaDBException ignored) {
					}
				}
			} catch (MediaDBException ignored) {
			}
		}

		// Cancelled during the local phase: return what was found locally without querying online.
		if (isCancelled()) {
			return Collections.unmodifiableList(mResult);
		}

		if (Logger.DEBUG) {
			Logger.d(TAG, mCategoryItem.toString());
		}

		if (trackItem != null) {
			final int[] priorities = CoverArtResourcesDialog.getPriorities();
			final String title = trackItem.getTitle();
			final String artist = trackItem.getArtistName();
			final String album = trackItem.getAlbumName();
			final int year = trackItem.getYear();
			// Example: priorities {2, 0} queries MusicBrainz, then Last.fm; an IOException from
			// one source is printed and the loop moves on to the next.
			for (int i = 0; (i < priorities.length) && (!isCancelled()); i++) {
				if (priorities[i] != MUSICBRAINZ) {
					mCoverSearch = new LastFmSearch();
					try {
						mResult.addAll(mCoverSearch.search(title, artist, album, year));
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					mCoverSearch = new MusicBrainzSearch();
					try {
						mResult.addAll(mCoverSearch.search(title, artist, album, year));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Stops the timer once every source has finished so it cannot fire later.
		cancelTimerTask();

		for (CoverData data : mResult) {
			if (data.getUrl() != null) {
				Logger.d(TAG, "[URI] [LASTFM] " + data.getUrl());
			}
		}

		// A read-only view over mResult, not a copy.
		return Collections.unmodifiableList(mResult);
	}

	/**
	 * Resolves the track to search with: tracks and songs are used as they are, an album gives its
	 * first leaf track, other types give null. A track whose ID is -1 counts as missing. On
	 * MediaDBException whatever item holds at that moment is returned.
	 */
	private static TrackCategoryItem getTrackByCategoryItem(final CategoryItem category) {
		TrackCategoryItem item = null;
		try {
			switch (category.getType()) {
				case CATEGORY_TYPE_TRACKS:
				case CATEGORY_TYPE_SONGS:
					item = (TrackCategoryItem) category;
					break;
				case CATEGORY_TYPE_ALBUMS:
					final int[] items = category.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
					if (items.length > 0) {
						item = category.getTrack(items[0]);
					}
					break;
			}
			if (item != null) {
				if (item.getID() == -1) {
					item = null;
				}
			}

		} catch (MediaDBException ignored) {
			// item can be null, ignore exception
		}

		return item;
	}

	/**
	 * Accepts a cover only if it is non-null, has a positive size property and its ID matches no
	 * cover already in the list. Entries without a cover, such as online URL results, are skipped
	 * in the comparison. Example: with covers 7 and 9 found, an album cover with ID 7 is rejected.
	 */
	private static boolean needAddCoverToResult(final List<CoverData> resultList, final CoverCategoryItem coverItem) {
		if (coverItem == null) {
			return false;
		}

		if (coverItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE) <= 0) {
			return false;
		}

		final boolean add;
		boolean accept = true;
		for (CoverData coverData : resultList) {
			final CategoryItem resultItem = coverData.getCover();
			if (resultItem != null) {
				if (resultItem.getID() == coverItem.getID()) {
					accept = false;
					break;
				}
			}
		}
		add = accept;

		return add;
	}

}
