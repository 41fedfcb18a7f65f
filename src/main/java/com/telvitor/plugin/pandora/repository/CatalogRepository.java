/*
 * Serves catalog ids for each module type from cache storage, and fetches the catalog from the
 * network when it has to. loadCatalog chooses by priority: real-time reads only the cache, while
 * async may call cacheCatalog. cacheCatalog writes sources, categories and a root category under
 * the module's root key, which loadCatalog reads back. updateItem resolves a cached id to a
 * category or a source. The autoRefresh flag, set from outside, decides whether a stale cache is
 * fetched again.
 */
package com.telvitor.plugin.pandora.repository;

import android.util.Pair;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.api.PandoraNetworkService;
import com.telvitor.plugin.pandora.category.ModuleType;
import com.telvitor.plugin.pandora.category.PandoraCatalogCategoryItem;
import com.telvitor.plugin.pandora.category.PandoraSourceItem;
import com.telvitor.plugin.pandora.category.SimpleCategoryItem;
import com.telvitor.plugin.pandora.exceptions.PandoraException;
import com.telvitor.plugin.pandora.storage.AccountsStorage;
import com.telvitor.plugin.pandora.storage.ICacheStorage;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

class CatalogRepository extends BaseRepository implements ICatalogRepository {

	private final ICacheStorage cacheStorage;
	/**
	 * Starts false, so a stale cache is not refetched until setAutoRefresh(true) is called.
	 */
	private boolean autoRefresh;

	CatalogRepository(ICacheStorage cacheStorage, AccountsStorage accountsStorage,
	                  PandoraNetworkService networkService) {
		super(accountsStorage, networkService);
		this.cacheStorage = cacheStorage;
	}

	@SneakyThrows
	@Override
	public int[] loadCatalog(ModuleType moduleType, IMediaDB.OPERATION_PRIORITY priority) {
		// The login check runs first, so a logged-out user gets NOT_LOGGED rather than the
		// not-premium message.
		checkLoggedIn();
		if (!accountsStorage.isSubscriber())
			throw new MediaDBException(MediaDBException.TYPE.PLUGIN_CUSTOM_MESSAGE,
					App.get().getString(R.string.pandora_user_not_premium));
		boolean hasCache = false;
		int[] cachedIds = new int[0];
		SimpleCategoryItem category = cacheStorage.findCategory(getRootKey(moduleType));
		if (category != null) {
			cachedIds = category.getCategoryItems(category.getType(), IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
			// A root category that holds zero ids is handled the same as having no cache.
			if (cachedIds.length > 0) {
				hasCache = true;
			}
		}
		// With no cache, real-time throws NO_CACHE_DATA and async fetches, turning any failure
		// into a MediaDBException. Any other priority falls through and returns the empty array.
		if (!hasCache) {
			if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
				throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
			}
			if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC) {
				try {
					return cacheCatalog(moduleType);
				} catch (PandoraException pe) {
					throwAsMediaDbException(pe);
				}
			}
		} else if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC
				// refresh a cached catalog that is at least an hour old
				&& System.currentTimeMillis() - category.getLastModified() >= 3600000L
				&& autoRefresh) {
			try {
				return cacheCatalog(moduleType);
			} catch (PandoraException ignored) {
			}
		}
		return cachedIds;
	}

	private int[] cacheCatalog(ModuleType moduleType) throws PandoraException {
		// The root ids list gets category ids first, then standalone source ids. For example, 2
		// categories and 3 loose sources give 5 ids when every insert succeeds.
		List<Integer> ids = new ArrayList<>();
		Pair<List<Pair<PandoraCatalogCategoryItem, List<PandoraSourceItem>>>, List<PandoraSourceItem>> catalog =
				networkService.getMusicCatalog(moduleType, accountsStorage.getCredentialsProvider());
		for (Pair<PandoraCatalogCategoryItem, List<PandoraSourceItem>> categoryPair : catalog.first) {
			PandoraCatalogCategoryItem category = categoryPair.first;
			List<Integer> sourceIds = new ArrayList<>();
			for (PandoraSourceItem source : categoryPair.second) {
				int sourceId = cacheStorage.insertSource(source);
				// An insert result of -1 is dropped from the list.
				if (sourceId != -1) {
					sourceIds.add(sourceId);
				}
			}
			int[] categoryItems = ArrayUtils.collectionToArray(sourceIds);
			// The source ids are set before the category is inserted, so the stored category
			// carries them.
			category.setSourceIds(categoryItems);
			int categoryId = cacheStorage.insertCatalogCategory(category);
			if (categoryId != -1) {
				ids.add(categoryId);
			}
		}
		for (PandoraSourceItem source : catalog.second) {
			int sourceId = cacheStorage.insertSource(source);
			if (sourceId != -1) {
				ids.add(sourceId);
			}
		}
		int[] categoryItems = ArrayUtils.collectionToArray(ids);
		// Stored under the same root key that loadCatalog looks up, typed as playlists.
		SimpleCategoryItem rootCategory = new SimpleCategoryItem(getRootKey(moduleType),
				IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
		rootCategory.setItems(categoryItems);
		cacheStorage.insertCategory(rootCategory);
		return categoryItems;
	}

	@SneakyThrows
	@Override
	public CategoryItem updateItem(int itemId, ModuleType moduleType, CategoryItem result) {
		// The category lookup runs before the source lookup, so an id found as a category is never
		// checked as a source.
		PandoraCatalogCategoryItem category = cacheStorage.getCatalogCategory(itemId);
		if (category != null) {
			category.setParent(result);
			return category;
		}
		PandoraSourceItem source = cacheStorage.findSourceById(itemId);
		if (source != null) {
			source.setParent(result);
			return source;
		}
		throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
	}

	@Override
	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	private static String getRootKey(ModuleType moduleType) {
		// For example, a module id of 3 gives the key "catalog_root3".
		return "catalog_root" + moduleType.getModuleId();
	}
}
