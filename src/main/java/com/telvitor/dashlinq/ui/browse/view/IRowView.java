/*
 * Row contract for list holders: bind an item, read it back, and refresh active, enabled, caching
 * and playback display.
 */
package com.telvitor.dashlinq.ui.browse.view;

import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;

public interface IRowView {

	void bind(IUICategoryItem item);

	IUICategoryItem getItem();

	void setActive(boolean active);

	void setCachingProgress(final int progress);

	void setEnabled(boolean enabled);

	void notifyPlaybackIcon();

	void update();
}
