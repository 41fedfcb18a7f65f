/*
 * A dialog-styled activity that lists context-menu actions for one category item in a grid and
 * hands the chosen action back to its caller. onCreate reads the category type, item, optional
 * parent item and jump flag from the intent. refreshTheme binds the views and builds the grid from
 * the actions the player manager returns for those extras, and refreshDataIntoView fills in the
 * title and cover, so both depend on onCreate having read the extras first. Tapping an action puts
 * the MENU_ITEM into the result intent under CONTEXT_MENU_RESPONSE with RESULT_OK and finishes the
 * activity.
 */
package com.telvitor.core.player.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.utils.cache.BuildCache;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.utils.Logger;

import java.io.File;
import java.util.List;

public class CustomMenuActivity extends BaseDialogActivity {
	public static final String FRAGMENT_TYPE = "fragment_type";
	public static final String CATEGORY_ITEM = "catItem";
	public static final String PARENT_CATEGORY_ITEM = "parentCatItem";
	public static final String IS_JUMP_ONLY_FOLDER = "is_jump_only_folder";

	/**
	 * Read from IS_JUMP_ONLY_FOLDER and passed on to the player manager, which uses it when
	 * choosing the list of actions.
	 */
	boolean isJumpOnlyFolder = false;

	/**
	 * Request code for callers that start this activity for a result.
	 */
	public static final int CONTEXT_MENU_REQUEST = 4351;
	public static final String CONTEXT_MENU_RESPONSE = "context_menu_response";
	private IMediaDB.CATEGORY_TYPE mType;
	private CategoryItem mCategoryItem = null;
	private CategoryItem mParentCategoryItem = null;
	private TextView mTextViewTitle = null;
	private ImageView mImageView = null;
	private ImageView mIconView = null;

	/**
	 * Each action carries the drawable shown in its grid cell. The constant itself is returned as
	 * a serializable extra, so callers compare against these values.
	 */
	public enum MENU_ITEM {
		PLAY(R.drawable.cm_play_selector),
		ADD_TO_PLAYLIST(R.drawable.cm_add_to_playlist_selector),
		PLAY_FROM_BEGINNING(R.drawable.cm_play_from_begin_selector),
		PLAY_FROM_LAST_POSITION(R.drawable.cm_play_from_last_selector),
		RENAME(R.drawable.cm_rename_selector),
		DELETE(R.drawable.cm_delete_button_selector),
		JUMP_TO_ALBUM(R.drawable.cm_jump_to_album_selector),
		JUMP_TO_ARTIST(R.drawable.cm_jump_to_artist_selector),
		JUMP_TO_FOLDER(R.drawable.cm_jump_to_folder_selector),
		UPDATE_COVER_ART(R.drawable.cm_update_cover_selector),
		DOWNLOAD_REMOTE_TRACK(R.drawable.ic_logo_icon_white),
		UNPIN_LOCAL_TRACK(R.drawable.cm_unpin_selector),
		ADD_TO_FAVORITES(R.drawable.cm_add_to_favorites_selector),
		DELETE_FROM_FAVORITES(R.drawable.cm_delete_from_favorites_selector),
		SAVE(R.drawable.cm_add_to_playlist_selector),
		SAVE_AS_PLAYLIST(R.drawable.cm_add_to_playlist_selector);

		private int icon = 0;

		MENU_ITEM(int icon) {
			this.icon = icon;
		}

		public int getIcon() {
			return this.icon;
		}
	}

	@Override
	public int getContentView() {
		return R.layout.custom_menu_activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing extra yields null; there is no default type.
		mType = (IMediaDB.CATEGORY_TYPE) intent.getSerializableExtra(FRAGMENT_TYPE);
		isJumpOnlyFolder = intent.getBooleanExtra(IS_JUMP_ONLY_FOLDER, false);
		mCategoryItem = (CategoryItem) intent.getSerializableExtra(CATEGORY_ITEM);
		// The parent item is optional and stays null when the caller sends none.
		if (intent.hasExtra(PARENT_CATEGORY_ITEM)) {
			mParentCategoryItem = (CategoryItem) intent.getSerializableExtra(PARENT_CATEGORY_ITEM);
		}
		if (Logger.DEBUG) {
			// The category item must be present in the intent. It is dereferenced here and again
			// in refreshDataIntoView.
			Logger.i("mCategoryItem= " + mCategoryItem.toString());
		}
	}

	@Override
	public void refreshDataIntoView() {
		// Uses the views bound in refreshTheme, so that method must have run before this one.
		mTextViewTitle.setText(mCategoryItem.getTitle());
		Bitmap bitmap = getCover(mCategoryItem);
		// Exactly one of the two image views is made visible: the generic category icon when no
		// cover bitmap was found, otherwise the decoded cover.
		if (bitmap == null) {
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageResource(App.get().getAppUIModule().getIconMenuDrawableIDByCategoryItem(mCategoryItem));
		} else {
			mIconView.setVisibility(View.VISIBLE);
			mIconView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void refreshTheme() {

		mTextViewTitle = (TextView) findViewById(R.id.title);
		mImageView = (ImageView) findViewById(R.id.imageView);
		mIconView = (ImageView) findViewById(R.id.icon);

		GridView gridView = (GridView) findViewById(R.id.grid_view);
		GridViewAdapter gridViewAdapter = new GridViewAdapter(CustomMenuActivity.this, R.layout.custom_menu_item, getItemsForFragment(mType));
		gridView.setAdapter(gridViewAdapter);
	}

	/**
	 * Only albums, songs and tracks are checked for a cached cover; every other type returns null.
	 * decodeFile also returns null for an unreadable file, which leads to the icon fallback.
	 */
	private Bitmap getCover(CategoryItem item) {
		IMediaDB.CATEGORY_TYPE type = item.getType();
		if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS ||
				type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS ||
				type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK) {
			File coverFile = BuildCache.getCoverFile(item);
			if (coverFile != null) {
				File file = new File(coverFile.getAbsolutePath());
				if (file.exists()) {
					return BitmapFactory.decodeFile(file.getAbsolutePath());
				}
			}
		}
		return null;
	}

	/**
	 * The action list depends on the type, the item, the optional parent and the jump flag all
	 * together.
	 */
	private List<MENU_ITEM> getItemsForFragment(IMediaDB.CATEGORY_TYPE type) {
		return App.getPlayerManager().getItemsForType(type, mCategoryItem, mParentCategoryItem,
				isJumpOnlyFolder);
	}

	public class GridViewAdapter extends ArrayAdapter<MENU_ITEM> {
		private LayoutInflater mInflater = null;
		private int mRowViewResourceId = 0;
		private Context mContext;

		/**
		 * Caches the three row views in the row's tag so recycled rows skip repeated findViewById
		 * calls.
		 */
		public class HolderItem {
			private RelativeLayout mRootView;
			private ImageView mIcon;
			private TextView mTitle;

			public HolderItem(RelativeLayout rootView, ImageView icon, TextView title) {
				mRootView = rootView;
				mIcon = icon;
				mTitle = title;
			}
		}

		public GridViewAdapter(Context context, int viewResourceId, List<MENU_ITEM> list) {
			super(context, viewResourceId, list);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mRowViewResourceId = viewResourceId;
			mContext = context;
		}

		/**
		 * Runs on the enclosing activity, so one tap both sets the result and closes the menu.
		 */
		private void returnResult(MENU_ITEM item) {
			Intent intent = new Intent();
			intent.putExtra(CONTEXT_MENU_RESPONSE, item);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}

		/**
		 * Maps each action to its label resource; all sixteen constants have a case.
		 */
		private String getTitleByItem(MENU_ITEM item) {
			int strId = 0;
			switch (item) {
				case PLAY:
					strId = R.string.play_selection;
					break;
				case ADD_TO_PLAYLIST:
					strId = R.string.add_to_playlist;
					break;
				case PLAY_FROM_BEGINNING:
					strId = R.string.play_from_begin_playlist;
					break;
				case PLAY_FROM_LAST_POSITION:
					strId = R.string.play_from_save_position_playlist;
					break;
				case RENAME:
					strId = R.string.rename_playlist;
					break;
				case DELETE:
					strId = R.string.delete_playlist;
					break;
				case JUMP_TO_ALBUM:
					strId = R.string.jump_to_album;
					break;
				case JUMP_TO_ARTIST:
					strId = R.string.jump_to_artist;
					break;
				case JUMP_TO_FOLDER:
					strId = R.string.jump_to_folder;
					break;
				case UPDATE_COVER_ART:
					strId = R.string.update_cover_art;
					break;
				case DOWNLOAD_REMOTE_TRACK:
					strId = R.string.download_remote_song;
					break;
				case UNPIN_LOCAL_TRACK:
					strId = R.string.delete_cache;
					break;
				case SAVE:
					strId = R.string.save_to_user_library;
					break;
				case SAVE_AS_PLAYLIST:
					strId = R.string.save_as_playlist;
					break;
				case ADD_TO_FAVORITES:
					strId = R.string.add_to_favorites;
					break;
				case DELETE_FROM_FAVORITES:
					strId = R.string.delete_from_favorites;
					break;
			}

			// A constant added later without a case keeps strId at 0 and gets an empty label
			// instead of failing on a zero resource id.
			if (strId != 0) {
				return mContext.getString(strId);
			} else {
				return "";
			}
		}

		/**
		 * Press feedback and selection are wired together here: the touch listener recolours the
		 * row and then fires the click listener, which returns the result.
		 */
		private void setTouchListener(final HolderItem holder, final MENU_ITEM itemData) {
			// touch listener for change colors
			holder.mRootView.setOnTouchListener(new View.OnTouchListener() {

				// Each row's listener keeps its own saved colours between the down and up events.
				ColorStateList oldColors = null;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Rows missing either view consume every touch and do nothing.
					if (holder.mIcon == null || holder.mTitle == null) return true;

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						holder.mIcon.setSelected(true);
						// The title's current colours are saved so they can be restored exactly on
						// release.
						oldColors = holder.mTitle.getTextColors();
						holder.mTitle.setTextColor(mContext.getResources().getColor(R.color.holo_blue_light));
					} else if (MotionEvent.ACTION_UP == event.getAction()) {
						holder.mIcon.setSelected(false);
						if (oldColors != null) {
							holder.mTitle.setTextColor(oldColors);
						}
						// The touch listener consumes every event, so the click listener runs only
						// through this explicit performClick.
						v.performClick();
					}
					return true;
				}
			});
			// click listener for item menu
			holder.mRootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.d(TAG, "[click item] [send result] = " + String.valueOf(itemData));
					returnResult(itemData);
				}
			});
		}

		/**
		 * Recycles convertView through the holder tag. Listeners are set again on every bind
		 * because a recycled row may now show a different action.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderItem holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(mRowViewResourceId, parent, false);
				RelativeLayout rootView = (RelativeLayout) convertView.findViewById(R.id.root_layout);
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
				TextView title = (TextView) convertView.findViewById(R.id.title);
				holder = new HolderItem(rootView, icon, title);
				convertView.setTag(holder);
			} else {
				holder = (HolderItem) convertView.getTag();
			}
			MENU_ITEM itemData = getItem(position);

			holder.mIcon.setImageResource(itemData.getIcon());
			holder.mTitle.setText(getTitleByItem(itemData));
			setTouchListener(holder, itemData);
			return convertView;
		}

	}

}
