package com.telvitor.dashlinq.ui.browse.view;

import com.telvitor.dashlinq.ui.browse.model.IUICategory;

/**
 * View for a whole category; the displayed category comes through setItem.
 */
public interface ICategoryView extends IBaseCategoryDataView {

	/**
	 * Indicates which category will be shown on display
	 *
	 * @param category department category
	 */
	void setItem(IUICategory category);

}
