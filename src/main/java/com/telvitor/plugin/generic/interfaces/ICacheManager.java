/*
 * Declares what a cache manager offers: set up with a user name, cache file name, media database,
 * preferences and a size limit in megabytes; switch storage or size; check whether cleaning is
 * needed and trim. It reports CACHE_STATE progress through an optional callback.
 */
package com.telvitor.plugin.generic.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.IMediaDB;
import com.telvitor.plugin.IPlugin;
import com.telvitor.storage.Storage;

import java.io.File;

public interface ICacheManager {
	void setCallBack(@Nullable ICacheManagerCallback callback);

	void setUserName(@Nullable String userName);

	void init(@NonNull String userName, @NonNull String cacheFileName, @NonNull IMediaDB mediaDB,
		@NonNull PluginPreferences preferences, int cacheSizeMB);

	void changeCacheDir(@NonNull Storage storage);

	void changeCacheSizeMB(int cacheSizeMB);

	@NonNull
	File getCacheContentFolder();

	boolean needCleanCache();

	void trimCache();

	interface ICacheManagerCallback {
		void onCacheManagerProgress(@NonNull IPlugin.CACHE_STATE state);
	}
}
