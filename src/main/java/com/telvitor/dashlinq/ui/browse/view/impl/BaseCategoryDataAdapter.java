/*
 * Feeds a RecyclerView from a category presenter: the presenter supplies the row count and binds
 * each position into a holder, while the adapter only picks the layout. The display type given to
 * setDisplayType decides whether rows inflate as grid cells, artist rows with album previews, or
 * plain rows, and until it is set the list reports zero items. Each holder is both an IRowView, so
 * a live row can be rebound or have its active, enabled, caching and playback state refreshed, and
 * an ITransition that hands its cover and text views to shared-element transitions. Only the plain
 * row consults the stream service to show a playing animation.
 */
package com.telvitor.dashlinq.ui.browse.view.impl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.databinding.CategoryArtistItemBinding;
import com.telvitor.dashlinq.databinding.CategoryGridItemBinding;
import com.telvitor.dashlinq.databinding.CategoryRowItemBinding;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.presenter.IBaseCategoryDataPresenter;
import com.telvitor.dashlinq.ui.browse.view.IRowView;
import com.telvitor.dashlinq.ui.browse.view.ITransition;
import com.telvitor.dashlinq.utils.ActiveStateUtils;
import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.utils.Size;
import com.telvitor.utils.Utils;

/**
 * Generic adapter class (RecyclerView.Adapter) that works with IBaseCategoryDataPresenter
 */
class BaseCategoryDataAdapter extends RecyclerView.Adapter<BaseCategoryDataAdapter.BaseHolder> {
	/**
	 * Owner of the data; the adapter keeps no item list of its own and asks the presenter for
	 * counts and binding.
	 */
	private final IBaseCategoryDataPresenter mPresenter;
	/**
	 * Null until setDisplayType is called; it both selects the holder layout and gates
	 * getItemCount.
	 */
	private Category.DISPLAY_TYPE mDisplayType;

	BaseCategoryDataAdapter(IBaseCategoryDataPresenter presenter) {
		mPresenter = presenter;
	}

	@Override
	public int getItemCount() {
		// Zero while either the display type or the presenter is missing, so no rows are created
		// or bound until both exist.
		return (mDisplayType != null && mPresenter != null) ? mPresenter.getCategoryItemRowsCount() : 0;
	}

	/**
	 * Setting this does not notify the adapter, so rows already created keep their old layout
	 * until the list is refreshed.
	 */
	void setDisplayType(Category.DISPLAY_TYPE displayType) {
		mDisplayType = displayType;
	}

	@Override
	public void onBindViewHolder(BaseHolder holder, int position) {
		// Binding is delegated: the presenter receives the position and the holder and decides
		// what the row shows.
		if (mPresenter != null)
			mPresenter.onBindCategoryItemRowViewAtPosition(position, holder);
	}

	@Override
	public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is ignored, so every row in one adapter uses the same layout; for example
		// DISPLAY_TYPE_GRID yields a GridHolder for each position.
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

		if (mDisplayType != null)
			switch (mDisplayType) {
				case DISPLAY_TYPE_GRID:
					final CategoryGridItemBinding gridItemBinding = DataBindingUtil.inflate(layoutInflater, R.layout.category_grid_item, parent, false);

					return new GridHolder(gridItemBinding);

				case DISPLAY_TYPE_LIST_ARTIST:
					final CategoryArtistItemBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.category_artist_item, parent, false);

					// On this configuration the artist row gets padding equal to the selected-key
					// stroke width on all four sides.
					if (Config.isVLine()) {
						final int padding = parent.getContext().getResources().getDimensionPixelSize(R.dimen.key_selected_stroke_width);
						binding.getRoot().setPadding(padding, padding, padding, padding);
					}

					return new ArtistHolder(binding);
				// Any other display type falls back to the plain row layout.
				default:

					final CategoryRowItemBinding categoryRowItemBinding = DataBindingUtil.inflate(layoutInflater, R.layout.category_row_item, parent, false);

					return new RowHolder(categoryRowItemBinding);
			}
		else {
			// Without a display type the plain row layout is used as well.
			final CategoryRowItemBinding categoryRowItemBinding = DataBindingUtil.inflate(layoutInflater, R.layout.category_row_item, parent, false);

			return new RowHolder(categoryRowItemBinding);
		}

	}

	/**
	 * update re-runs bind with the item the holder already has, so a row can refresh itself
	 * without its position being looked up again.
	 */
	abstract static class BaseHolder extends RecyclerView.ViewHolder implements IRowView, ITransition {

		BaseHolder(View v) {
			super(v);
		}

		@Override
		public void update() {
			final IUICategoryItem categoryItem = getItem();
			// A holder that was never bound has no item, so update does nothing.
			if (categoryItem != null)
				bind(categoryItem);
		}
	}


	final static class RowHolder extends BaseHolder {

		/**
		 * Square size taken from the list cover progress-bar dimension; a 48 px dimension gives
		 * 48x48.
		 */
		private final Size mIconSize;
		private CategoryRowItemBinding mBinding;

		private RowHolder(CategoryRowItemBinding binding) {
			super(binding.getRoot());

			mBinding = binding;

			final int iconSize = binding.getRoot().getContext().getResources().getDimensionPixelSize(R.dimen.itemListCoverProgressBarSize);
			mIconSize = new Size(iconSize, iconSize);
		}

		private void applyCachingProgress(int progress) {
			mBinding.setCachingProgress(progress);
		}

		/**
		 * True only while playback is in PLAY and not waiting and the item is either the playing
		 * track or that track's artist; any other type, a null item or a missing media control
		 * gives false.
		 */
		private boolean isNeedDisplayPlayingAnimation(IUICategoryItem item) {
			if (item != null) {
				if (item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
					try {
						final IStreamService service = StreamServiceConnection.getService();
						final IMediaControl mediaControl = service.getMediaControl();

						if (mediaControl != null) {
							final IMediaControl.MediaState state = mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);

							if (ActiveStateUtils.itemEquals(item, state.mTrack) &&
									state.mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY &&
									!state.mIsWaiting)
								return true;
						}
					} catch (IStreamService.NotInitializedException e) {
						// If the stream service is not initialized the error is logged and no
						// animation is shown.
						e.printStackTrace();
					}
				} else if (item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS) {
					try {
						final IStreamService service = StreamServiceConnection.getService();
						final IMediaControl mediaControl = service.getMediaControl();

						if (mediaControl != null) {
							final IMediaControl.MediaState state = mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);

							if (state.mTrack != null) {
								// Only the first artist (index 0) of the playing track is
								// compared, so on a track with several artists just that artist's
								// row animates.
								if (ActiveStateUtils.itemEquals(item, state.mTrack.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 0)) &&
										state.mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY &&
										!state.mIsWaiting)
									return true;
							}
						}
					} catch (IStreamService.NotInitializedException | MediaDBException ignored) {
					}
				}
			}

			return false;
		}

		@Override
		public void bind(IUICategoryItem item) {
			mBinding.setItem(item);
			mBinding.setIconSize(mIconSize);

			// Rows without an icon hide the progress indicator; otherwise the cache-progress
			// property is narrowed from long to int and shown.
			if (item.getIcon() == null)
				mBinding.customProgressPlaying.setVisibility(View.GONE);
			else
				applyCachingProgress((int) item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS));
			// Uses the item just stored in the binding, so the animation flag always matches the
			// bound item.
			mBinding.setIsDisplayPlaying(isNeedDisplayPlayingAnimation(mBinding.getItem()));
			// Applies the binding immediately instead of on the next frame, so the row is complete
			// before RecyclerView lays it out.
			mBinding.executePendingBindings();
		}

		@Override
		public IUICategoryItem getItem() {
			return mBinding.getItem();
		}

		@Override
		public View[] getTransitionViews() {
			// These views pair with those of the opened screen in a shared-element transition.
			return new View[]{
					mBinding.cover,
					mBinding.title,
					mBinding.description,
			};
		}

		@Override
		public void notifyPlaybackIcon() {
			mBinding.setIsDisplayPlaying(isNeedDisplayPlayingAnimation(mBinding.getItem()));
			mBinding.executePendingBindings();
		}

		@Override
		public void setActive(boolean active) {
			mBinding.setActiveItem(active);
			mBinding.executePendingBindings();
		}

		@Override
		public void setCachingProgress(final int progress) {
			final IUICategoryItem item = mBinding.getItem();

			// Ignores progress for unbound rows and rows without an icon, matching bind, which
			// hides the indicator in that case.
			if (item != null && item.getIcon() != null)
				applyCachingProgress(progress);
		}

		@Override
		public void setEnabled(boolean enabled) {
			mBinding.setEnabled(enabled);
			mBinding.executePendingBindings();
		}
	}


	final static class ArtistHolder extends BaseHolder {

		private final CategoryArtistItemBinding mBinding;

		private ArtistHolder(CategoryArtistItemBinding binding) {
			super(binding.getRoot());

			mBinding = binding;
		}

		/**
		 * Returns null when the artist has no album at that index or the lookup fails; an artist
		 * with two albums gives a null third preview.
		 */
		private static IUICategoryItem getAlbum(IUICategoryItem item, int index) {
			try {
				if (index < item.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS))
					return item.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, index);
			} catch (MediaDBException ignored) {
			}

			return null;
		}

		@Override
		public void bind(IUICategoryItem item) {

			mBinding.setItem(item);
			// Fills up to three album preview slots; missing slots receive null.
			mBinding.setAlbum1(getAlbum(item, 0));
			mBinding.setAlbum2(getAlbum(item, 1));
			mBinding.setAlbum3(getAlbum(item, 2));

			mBinding.executePendingBindings();
		}

		@Override
		public IUICategoryItem getItem() {
			return mBinding.getItem();
		}

		@Override
		public View[] getTransitionViews() {
			// In landscape the binding's own title and description are used; in portrait the views
			// come from the nested row layout.
			if (Utils.isLandscape(mBinding.getRoot().getContext()))
				return new View[]{
						mBinding.title,
						mBinding.description,
				};

			final CategoryRowItemBinding holder = mBinding.holder;
			return new View[]{
					holder.title,
					holder.description
			};
		}

		/**
		 * Artist rows show no playing animation.
		 */
		@Override
		public void notifyPlaybackIcon() {

		}

		@Override
		public void setActive(boolean active) {
			mBinding.setActiveItem(active);
			mBinding.executePendingBindings();
		}

		/**
		 * Artist rows show no caching progress.
		 */
		@Override
		public void setCachingProgress(final int progress) {

		}

		@Override
		public void setEnabled(boolean enabled) {
			mBinding.setEnabled(enabled);
			mBinding.executePendingBindings();
		}
	}

	final static class GridHolder extends BaseHolder {

		private final CategoryGridItemBinding mBinding;
		private final Size mIconSize;

		private GridHolder(CategoryGridItemBinding binding) {
			super(binding.getRoot());
			mBinding = binding;
			// Uses the shared grid cover size so every cell requests covers at the same
			// dimensions.
			mIconSize = CategoryItemUtils.getGridItemCoverCacheSize();
		}

		@Override
		public void bind(IUICategoryItem item) {

			mBinding.setItem(item);
			mBinding.setIconSize(mIconSize);

			mBinding.executePendingBindings();
		}

		@Override
		public IUICategoryItem getItem() {
			return mBinding.getItem();
		}

		@Override
		public View[] getTransitionViews() {
			return new View[]{
					mBinding.icon,
					mBinding.title,
					mBinding.description,
			};
		}

		@Override
		public void notifyPlaybackIcon() {

		}

		@Override
		public void setActive(boolean active) {
			mBinding.setActiveItem(active);
			mBinding.executePendingBindings();
		}

		@Override
		public void setCachingProgress(final int progress) {

		}

		/**
		 * Grid cells do not change with the enabled state.
		 */
		@Override
		public void setEnabled(boolean enabled) {

		}
	}
}
