/*
 * Category of stations served from the repository: getItem looks a station up by id, getItems asks
 * for ids at the given priority, and getMoreItems always returns nothing.
 */
package com.telvitor.plugin.pandora.category;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.plugin.pandora.utils.PluginUtils;

public class PandoraStationsCategory extends Category {

	public PandoraStationsCategory() {
		super(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
	}

	@Override
	public CategoryItem getItem(int id) {
		return PluginUtils.getRepository().getPlaylistAt(id);
	}

	@Override
	public int[] getItems(IMediaDB.OPERATION_PRIORITY priority) {
		return PluginUtils.getRepository().getItemIds(priority, false);
	}

	@Override
	public int[] getMoreItems(IMediaDB.OPERATION_PRIORITY priority) {
		return new int[0];
	}

}
