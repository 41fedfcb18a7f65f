/*
 * Callback reporting the start or the end of an item drag as an EVENT value.
 */
package com.telvitor.dashlinq.ui.customElements.DinamicPageDragDropGrid;

public interface OnPageEvent {
	enum EVENT {
		DRAG_ITEM_START,
		DRAG_ITEM_ENDED
	}

	void onEvent(EVENT event);
}
