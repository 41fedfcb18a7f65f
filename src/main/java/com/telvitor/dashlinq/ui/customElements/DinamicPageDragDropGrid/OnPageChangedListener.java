/*
 * Callback that receives a PagedDragDropGrid together with a page number.
 */
package com.telvitor.dashlinq.ui.customElements.DinamicPageDragDropGrid;

public interface OnPageChangedListener {
	void onPageChanged(PagedDragDropGrid grid, int page);
}
