package com.telvitor.dashlinq.ui.customElements.DinamicPageDragDropGrid;

/**
 * Interface definition for a callback to be invoked when an grid item is
 * clicked.
 */
public interface OnItemClickListener {
	void onItemClick(int index);
}
