/*
 * Connects a music-streaming service to the host media app through the BasePlugin contract.
 * setEventCallback creates the account storage, and activate2 then builds the per-user cache, the
 * storages, the repositories, the media cache manager and the composite stream cache, in that
 * order. Internet-status events fan out to those parts, and drawer clicks open the accounts
 * screen, open settings or run a sync on a small thread pool. Cache and track events go back to
 * the host as UI-update events, posted to the main thread through a shared static throttle.
 */
package com.telvitor.plugin.pandora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.media.MediaDB.CacheManager;
import com.telvitor.media.MediaDB.ICache;
import com.telvitor.plugin.BasePlugin;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.CacheHelper;
import com.telvitor.plugin.pandora.api.PandoraNetworkService;
import com.telvitor.plugin.pandora.playback.MediaCacheManager;
import com.telvitor.plugin.pandora.playback.UiCallbacks;
import com.telvitor.plugin.pandora.repository.AuthRepository;
import com.telvitor.plugin.pandora.repository.IAuthRepository;
import com.telvitor.plugin.pandora.repository.ICatalogRepository;
import com.telvitor.plugin.pandora.repository.ILocalRepository;
import com.telvitor.plugin.pandora.repository.IPandoraRepository;
import com.telvitor.plugin.pandora.repository.RepositoryFactory;
import com.telvitor.plugin.pandora.storage.AccountsStorage;
import com.telvitor.plugin.pandora.storage.ICacheStorage;
import com.telvitor.plugin.pandora.storage.ILocalStorage;
import com.telvitor.plugin.pandora.storage.StorageFactory;
import com.telvitor.plugin.pandora.stream.PandoraCompositeCache;
import com.telvitor.plugin.pandora.ui.PandoraAccountsActivity;
import com.telvitor.plugin.pandora.ui.PluginPreferencesActivity;
import com.telvitor.utils.Size;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Plugin extends BasePlugin implements UiCallbacks {

	public static final String LOG_TAG = Plugin.class.getSimpleName();

	public final static char[] EMPTY_CHARS = {};

	private final Context context;

	/**
	 * The repository, storage and cache fields below stay null until activate2 builds them, and
	 * most later calls dereference them without checks.
	 */
	private IPandoraRepository pandoraRepository;
	private ICatalogRepository catalogRepository;
	private IAuthRepository authRepository;
	private ILocalRepository localRepository;

	private AccountsStorage accountsStorage;
	private PluginPreferences preferences;

	private ICache cache;
	private CacheStore cacheStore;

	private ExecutorService executor;

	private MediaCacheManager mediaCacheManager;
	private PandoraCompositeCache compositeCache;

	private MediaDB mediaDB;
	/**
	 * Stays false until a status bundle says otherwise, so the first pandoraRepository built in
	 * activate2 starts offline.
	 */
	private boolean internetAvailable = false;

	/**
	 * Static, so the 32 ms spacing applies across every Plugin instance, not per object.
	 */
	private static long lastPostTime = 0;
	private PandoraNetworkService networkService;
	private PandoraCompositeCache.ICacheManager cacheManager;



	public Plugin(Context context) {
		super();

		this.context = context;
		preferences = new PluginPreferences(getID());
		networkService = new PandoraNetworkService();
	}

	/**
	 * getDescription is the current user's ID, or empty with no user, so each account gets its own
	 * cache name. The name is recomputed on every call, so it follows whichever user is current at
	 * that moment.
	 */
	private String getCacheName() {
		return getName() + getDescription() + "_cache";
	}

	/**
	 * Created lazily and reused. With an unbounded queue, tasks beyond the two core threads wait
	 * in the queue.
	 */
	private Executor getExecutor() {
		if (executor == null) {
			executor = new ThreadPoolExecutor(2, 6, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		return executor;
	}

	private void refreshRepositoryAsync() {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Copied to a local so the null check and the call use the same reference, even if
				// the field changes on another thread.
				IPandoraRepository repository = pandoraRepository;
				if (repository != null) {
					repository.clearCache();
				}
			}
		});
	}

	@Override
	public IStreamCache getStreamCache() {
		return compositeCache;
	}

	@Override
	public void onCacheUpdated() {
		postCategoryUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
		postCategoryUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC);
		postCategoryUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
		postCategoryUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
	}

	@Override
	public Set<PLUGIN_CAPABILITY> getCapabilities() {
		return EnumSet.of(
				PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_DEFAULT_MEDIADB,
				PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USES_INTERNET,
				PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_USERS,
				PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_COVER_CACHE_DISABLED,
				PLUGIN_CAPABILITY.PLUGIN_CAPABILITY_AUDIO_FOCUS_AUTO_REQUEST
		);
	}

	@Override
	public List<NavigationDrawerView.DRAWER_ITEM> getDrawerItem(Activity activity) {
		ArrayList<NavigationDrawerView.DRAWER_ITEM> result = new ArrayList<NavigationDrawerView.DRAWER_ITEM>();
		result.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_ACCOUNTS);
		// Sync is offered only when an account is signed in. Accounts and app settings are always
		// listed.
		if (getUser() != null) {
			result.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_SYNC);

		}
		result.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_APP_SETTINGS);

		return result;
	}

	@Override
	public PluginID getID() {
		return PluginID.PANDORA;
	}

	@Override
	public IMediaControl getMediaControl() throws NotSupportedException {
		throw new NotSupportedException();
	}

	@Override
	public IMediaDB getMediaDB() {
		return mediaDB;
	}

	@Override
	public String getName() {
		return context.getString(R.string.pandora);
	}

	@Override
	public String getPackage() {
		return Plugin.class.getPackage().getName();
	}

	public IAuthRepository getAuthRepository() {
		return authRepository;
	}

	public ICatalogRepository getCatalogRepository() {
		return catalogRepository;
	}

	public ILocalRepository getLocalRepository() {
		return localRepository;
	}

	public IPandoraRepository getPandoraRepository() {
		return pandoraRepository;
	}

	public AccountsStorage getAccountsStorage() {
		return accountsStorage;
	}

	public boolean isInternetAvailable() {
		return internetAvailable;
	}

	/**
	 * getUser already returns the new account here, so both the import folder and the removed
	 * cache entry belong to the incoming user. Listeners hear USER_CHANGED after the import and
	 * the removal.
	 */
	public void onUserChanged() {
		IPluginUser user = getUser();
		if (user != null) {
			getLocalRepository().importFromFile(CacheHelper.getCacheFolder(new PluginPreferences(PluginID.PANDORA,
					PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID, user.getID()), PluginID.PANDORA));
		}

		CacheManager.getInstance().remove(getCacheName());

		IPluginEventCallback callback = getCallback();
		if (callback != null) {
			callback.onEventDispatched(PLUGIN_EVENT.PLUGIN_EVENT_USER_CHANGED, null);
		}
	}

	@Override
	public String getDescription() {
		IPlugin.IPluginUser user = getUser();
		if (user != null) {
			return user.getID();
		} else {
			return "";
		}
	}

	private void postCategoryUpdate(final IMediaDB.CATEGORY_TYPE type) {
		scheduleThrottled(new Runnable() {
			@Override
			public void run() {
					notifyCategoryUpdate(type, -1);
			}
		});
	}

	@Override
	public void setEventCallback(IPluginEventCallback callback) {
		// The constructor does not create accountsStorage. getUser, getDescription, getCacheName
		// and activate2 all depend on it, so this must run before any of them.
		super.setEventCallback(callback);

		accountsStorage = new AccountsStorage(preferences, new AccountsStorage.IAccountChangedListener() {
			@Override
			public void onCurrentUserChanged(String userId) {
				IPluginEventCallback callback = getCallback();
				if (callback != null)
					callback.onEventDispatched(PLUGIN_EVENT.PLUGIN_EVENT_USER_CHANGED, null);
			}
		});
	}

	private void postItemUpdate(final CategoryItem item) {
		scheduleThrottled(new Runnable() {
			@Override
			public void run() {
					notifyCategoryUpdate(item.getType(), item.getID());
			}
		});
	}

	@Override
	public void activate2(IPluginArgs args, Bundle state) {
		super.activate2(args, state);

		// Both return values are discarded.
		accountsStorage.getUserAuthToken();
		accountsStorage.getCurrentAccount();

		IMediaDB remoteMediaDb = args.getMediaDB2();
		mediaDB = new MediaDB(remoteMediaDb);

		// Any exception inside this block is printed and activation continues. catalogRepository
		// or localRepository then keep whatever value they had before, and the repositories built
		// below receive that value.
		try {
			cache = CacheManager.getInstance().open(getCacheName());
			cacheStore = new CacheStore(cache);
			ICacheStorage cacheStorage = StorageFactory.createCacheStorage(cacheStore);
			// The cache store is emptied right after the cache storage wraps it, so the catalog
			// repository starts with no cached entries.
			cacheStore.clear();
			catalogRepository = RepositoryFactory.createCatalogRepository(cacheStorage, accountsStorage, networkService);
			ILocalStorage localStorage = StorageFactory.createLocalStorage(remoteMediaDb, accountsStorage, this);
			localRepository = RepositoryFactory.createLocalRepository(accountsStorage, networkService, localStorage, cacheStorage);

			IPluginUser user = getUser();
			// With no signed-in account, the file folder is keyed by "nobody".
			String id = user != null ? user.getID() : "nobody";
			PluginID.PANDORA.changeFilesFolder(id);

		} catch (Exception e) {
			e.printStackTrace();
		}

		mediaCacheManager = new MediaCacheManager(getExecutor(), this);
		// Built with the current internetAvailable value. applyInternetStatus just below then
		// applies the bundle's status, and it can only reach this repository and mediaCacheManager
		// because both already exist.
		pandoraRepository = RepositoryFactory.createPandoraRepository(accountsStorage, networkService, localRepository, mediaCacheManager, internetAvailable);
		authRepository = new AuthRepository(accountsStorage, networkService);

		cacheManager = new PandoraCompositeCache.ICacheManager() {
			@Override
			public void prepare() {
				// Before the composite cache prepares, all local repository data is cleared.
				localRepository.clearAll();
			}
		};
		compositeCache = new PandoraCompositeCache(cacheManager, mediaCacheManager);
		applyInternetStatus(state);
		refreshRepositoryAsync();
	}

	@Override
	public void deactivate2(PLUGIN_DEACTIVATE_TYPE type) {
		super.deactivate2(type);
		if (mediaDB != null) {
			mediaDB.releaseDelegate();
		}
		mediaDB = null;

		CacheManager.getInstance().close(getCacheName());
		cache = null;
		compositeCache.close();

		mediaCacheManager.pause();
	}

	@Override
	public void onManagerEvent(MANAGER_EVENT event, Context context, Bundle state) {

		switch (event) {
			case MANAGER_EVENT_INTERNET_STATUS_CHANGED:
				applyInternetStatus(state);
				break;
			case MANAGER_EVENT_UI_ONCLICK_ITEM:
				handleUiClick(context, state);
				break;
			default:
				super.onManagerEvent(event, context, state);
				break;
		}
	}

	private void applyInternetStatus(Bundle state) {

		// A missing bundle, or a bundle without the key, counts as offline. The status then
		// reaches the media cache manager (resume or pause), the repository's online flag and the
		// catalog's auto-refresh, skipping any of them not built yet.
		if (state != null) {
			internetAvailable = state.getBoolean("EVENT_ARG_INTERNET_STATUS", false);
		} else {
			internetAvailable = false;
		}

		if (mediaCacheManager != null) {
			if (internetAvailable) {
				mediaCacheManager.resume();
			} else {
				mediaCacheManager.pause();
			}
		}

		if (pandoraRepository != null) {
			pandoraRepository.setOnline(internetAvailable);
		}

		if (catalogRepository != null) {
			catalogRepository.setAutoRefresh(internetAvailable);
		}
	}

	private void handleUiClick(Context context, Bundle state) {
		// Clicks are handled only when there is a bundle and the context is an Activity, and the
		// clicked item must be a DRAWER_ITEM.
		if (state == null || !(context instanceof Activity)) {
			return;
		}

		Object o = state.getSerializable("EXTRA_ONCLICK_ITEM_TYPE");
		if (o instanceof NavigationDrawerView.DRAWER_ITEM) {
			handleDrawerItem(((Activity) context), (NavigationDrawerView.DRAWER_ITEM) o);
		}
	}


	@Override
	public String getProperty(PLUGIN_PROPERTY property) throws NotSupportedException {
		// Only the default encoding property is supported. It reads the "fix_tags" preference and
		// falls back to "windows-1251" when that preference is unset.
		if(property != PLUGIN_PROPERTY.PLUGIN_PROPERTY_STR_DEFAULT_MEDIADB_ENCODING) {
			throw new NotSupportedException("Property " + property + " is not supported");
		}
		return preferences.getString("fix_tags", "windows-1251");
	}

	@Override
	public IPlugin.IPluginUser getUser() {
		return accountsStorage.getCurrentAccount();
	}

	/**
	 * An id of -1 means the whole category. For example, postCategoryUpdate(ALBUMS) sends
	 * UPDATE_UI carrying only the type, while a cached track of type SONGS with id 7 sends
	 * UPDATE_ITEM carrying the type and 7. Because these calls arrive through the throttle, the
	 * callback runs on the main thread.
	 */
	private void notifyCategoryUpdate(final IMediaDB.CATEGORY_TYPE type, final int id) {
		IPluginEventCallback callback = getCallback();
		if (callback != null) {
			Bundle state = new Bundle();
			state.putSerializable("EVENT_ARG_UPDATE_UI_CATEGORY_TYPE", type);
			if (id != -1) {
				state.putSerializable("EVENT_ARG_UPDATE_UI_CATEGORY_ITEM_ID", id);
			}

			callback.onEventDispatched(id == -1 ? PLUGIN_EVENT.PLUGIN_EVENT_UPDATE_UI : PLUGIN_EVENT.PLUGIN_EVENT_UPDATE_ITEM, state);
		} else {
			PandoraLogger.logDebug(LOG_TAG, "Not send ui event, EventCallback is NULL");
		}
	}


	// Posts to the main thread, keeping successive posts at least 32 ms apart.
	private static synchronized void scheduleThrottled(Runnable p_command) {
		// Example: with lastPostTime at 1000 and a call at 1010, diff is 10, so the delay is 22
		// and lastPostTime becomes 1032. Another call at 1015 gives diff -17, so the delay is
		// 1032-1015+32 = 49 and the post runs at 1064. A clock that has moved backwards lands in
		// the same branch.
		long nowTime = System.currentTimeMillis();
		long diffTime = nowTime - lastPostTime;
		long delayTime = 0;

		if (diffTime < 0) {
			delayTime = lastPostTime - nowTime + 32;
		} else if (diffTime < 32) {
			delayTime = 32 - diffTime;
		}

		lastPostTime = nowTime + delayTime;

		new Handler(Looper.getMainLooper()).postDelayed(p_command, delayTime);
	}

	public void showError(String errorString) {
		IPluginEventCallback callback = getCallback();
		if (callback != null) {
			Bundle state = new Bundle();
			// The message is marked as not needing a dialog.
			state.putBoolean("EVENT_ARG_ERROR_MESSAGE_TYPE_DIALOG", false);
			state.putString("EVENT_ARG_ERROR_MESSAGE", errorString);
			callback.onEventDispatched(PLUGIN_EVENT.PLUGIN_EVENT_ERROR_MESSAGE, state);
		}
	}

	private void handleDrawerItem(final Activity context, NavigationDrawerView.DRAWER_ITEM item) {
		switch (item) {
			case OPTIONS_ACCOUNTS:

				// Started from the plugin's own context rather than the clicked Activity, so
				// NEW_TASK lets it launch from a context that need not be an Activity.
				Intent intentStations = new Intent(this.context, PandoraAccountsActivity.class);
				intentStations.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.context.startActivity(intentStations);
				break;
			case OPTIONS_SYNC:
				getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						IPandoraRepository repository = pandoraRepository;
						if (repository != null) {
							try {
								// the repository may throw MediaDBException without declaring it
								if (false) {
									throw (MediaDBException) null;
								}
								// A sync runs on the executor, off the main thread.
								repository.getItemIds(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC, true);
							} catch (MediaDBException e) {
							}
						}

						// The stations refresh is posted whether or not the fetch above threw.
						postCategoryUpdate(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
					}
				});

				break;

			case OPTIONS_APP_SETTINGS:

                // Settings launches from the clicked Activity, so no task flag is added.
                Intent intent = new Intent(context, PluginPreferencesActivity.class);
                context.startActivity(intent);

				break;
		}
	}

	@Override
	public PluginPreferences getPreferences(PLUGIN_PREFERENCES_TYPE type) {
		return preferences;
	}

	@Override
	public void onTrackCached(CategoryItem item) {
		postItemUpdate(item);
	}

	/**
	 * Public entry point that lets other code request a throttled refresh of one category.
	 */
	public void refreshCategory(IMediaDB.CATEGORY_TYPE type) {
		postCategoryUpdate(type);
	}

	@Override
	public Bitmap renderIcon(Size iconSize) {
		return null;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_plugin_pandora;
	}
}
