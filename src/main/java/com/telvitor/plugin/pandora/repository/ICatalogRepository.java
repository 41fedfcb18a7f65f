/*
 * Contract for loading catalog ids by module and priority, resolving ids to items, and toggling
 * auto refresh.
 */
package com.telvitor.plugin.pandora.repository;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.plugin.pandora.category.ModuleType;

public interface ICatalogRepository {

	int[] loadCatalog(ModuleType type, IMediaDB.OPERATION_PRIORITY priority);

	CategoryItem updateItem(int id, ModuleType type, CategoryItem item);

	void setAutoRefresh(boolean autoRefresh);
}
