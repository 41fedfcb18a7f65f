package com.telvitor.dashlinq.ui.browse.view;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.model.MENU_ITEM;
import com.telvitor.db.IMediaDB;

import java.util.List;

/**
 * Base view definition
 */
public interface IBaseCategoryDataView extends IBaseView {

	/**
	 * Show progress bar
	 */
	void showLoadingProgressBar();

	/**
	 * Hide progress bar
	 */
	void hideLoadingProgressBar();

	/**
	 * Show toast message with specified resource id
	 *
	 * @param resID any string resource
	 */
	void showToastMessage(int resID);

	/**
	 * Show toast message with specified string
	 *
	 * @param msg any specified string
	 */
	void showToastMessage(String msg);

	/**
	 * Open menu dialog for {@link IUICategoryItem} item with precalculated menu items
	 *
	 * @param item           UIItem
	 * @param menuItems      menu items for UIItem
	 * @param isOpenForTouch open menu for touch (drawer dismiss only after click)
	 * @param point          screen point for the menu
	 */
	void openMenuDialog(final IUICategoryItem item, List<MENU_ITEM> menuItems, final boolean isOpenForTouch, final Point point);

	/**
	 * Open {@link IUICategoryItem} UIItem
	 *
	 * @param item
	 * @param shareElement
	 */
	void openCategoryItem(final IUICategoryItem item, final View shareElement);

	/**
	 * Change ui fragment for opening {@link IUICategoryItem} UIItem
	 *
	 * @param item
	 */
	void changeFragmentByCategoryItem(IUICategoryItem item);

	/**
	 * Show view wich provide access to widget player
	 */
	void showWidgetPlayer();

	/**
	 * Open streamedPlayer fragment
	 */
	void openPlayer();

	/**
	 * Focus on view of item in adapter
	 */
	void focusItem(int index);

	/**
	 * Called when creating playlist with default name. This event is raised only for {@link com.telvitor.dashlinq.ui.browse.model.ui.UIPlaylistsItem playlist UIItem}
	 *
	 * @param playlist created playlist
	 */
	void onRenamePlaylist(IUICategoryItem playlist);

	/**
	 * Stops recycler view scroll
	 */
	void stopRecyclerViewScroll();

	/**
	 * Display empty data notification
	 */
	void showEmptyView(String message);

	/**
	 * Index of the first list row currently visible; paired with getListFirstVisibleItemOffset for
	 * restoreListPosition.
	 */
	int getListFirstVisibleItemPosition();

	int getListFirstVisibleItemOffset();

	/**
	 * Takes a row index and a scroll offset, like the values the two getters above return.
	 */
	void restoreListPosition(int position, int scroll);

	Activity getViewActivity();

	void updateList();

	void onError(Throwable throwable);

	/**
	 * Looks up the row view for a position in a category list; the adapter holders implement
	 * IRowView.
	 */
	IRowView findRowViewItem(IMediaDB.CATEGORY_TYPE categoryType, int pos);
}
