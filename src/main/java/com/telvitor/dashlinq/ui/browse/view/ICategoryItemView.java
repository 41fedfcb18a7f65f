package com.telvitor.dashlinq.ui.browse.view;

import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.model.MENU_ITEM;

import java.util.List;

/**
 * View for a single opened category item, with an extra menu and its own back handling.
 */
public interface ICategoryItemView extends IBaseCategoryDataView {

	/**
	 * Indicates which category item is show on the display
	 *
	 * @param item department category
	 */
	void setItem(IUICategoryItem item);

	void showAdditionalMenu(List<MENU_ITEM> menuItems);

	boolean onBackPressed();
}
