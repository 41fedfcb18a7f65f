package com.telvitor.dashlinq.ui.browse.view;

import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.IUISearchCategory;
import com.telvitor.dashlinq.ui.browse.presenter.ISearchCategoryPresenter;

/**
 * View definition for {@link ISearchCategoryPresenter}
 */
public interface ISearchCategoryView extends IBaseCategoryDataView {

	/**
	 * Show view with microphone button
	 */
	void showSearchVoiceView();

	/**
	 * Hide view with microphone button
	 */
	void hideSearchVoiceView();

	/**
	 * Refreshes the entries of the autocomplete menu.
	 */
	void updateAutoCompleteMenu();

	/**
	 * * Indicates which category will be shown on display
	 *
	 * @param item {@link IUISearchCategory} search category UIItem
	 */
	void setItem(IUISearchCategory item);

	/**
	 * ItemView for first row which displays header information about following category. Example: "Track" 4 items
	 */
	interface IHeaderViewHolder {

		/**
		 * Binds ui item to view
		 *
		 * @param presenter ui presenter fo category item
		 * @param item      header ui item
		 */
		void bind(ISearchCategoryPresenter presenter, IUICategoryItem item);


		/**
		 * Prevents view leaks
		 */
		void cleanViews();

		/**
		 * Indicates does or don't active element display as active element
		 *
		 * @param animated animated item change
		 */
		void setActive(boolean active, boolean animated);

		/**
		 * Enabled state is separate from the active state set through setActive.
		 */
		void setEnabled(boolean enabled);
	}

	/**
	 * ItemView for a search result row
	 */
	interface IItemViewHolder {

		/**
		 * Binds ui item to view
		 *
		 * @param presenter ui presenter fo category item
		 * @param query     search query
		 * @param item      UIItem which is linked to player playlist
		 */
		void bind(ISearchCategoryPresenter presenter, String query, IUICategoryItem item);

		/**
		 * Prevents view leaks
		 */
		void cleanViews();

		/**
		 * Indicates does or don't active element display as active element
		 *
		 * @param animated animated item change
		 */
		void setActive(boolean active, boolean animated);

		/**
		 * Enabled state is separate from the active state set through setActive.
		 */
		void setEnabled(boolean enabled);
	}

}
