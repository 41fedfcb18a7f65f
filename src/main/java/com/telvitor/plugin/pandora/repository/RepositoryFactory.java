/*
 * Static factory methods each build one concrete repository from the storages, network service and
 * cache manager given to them, returning it behind its interface type. The local repository built
 * here can then be passed into createPandoraRepository.
 */
package com.telvitor.plugin.pandora.repository;

import com.telvitor.plugin.pandora.api.PandoraNetworkService;
import com.telvitor.plugin.pandora.playback.MediaCacheManager;
import com.telvitor.plugin.pandora.storage.AccountsStorage;
import com.telvitor.plugin.pandora.storage.ICacheStorage;
import com.telvitor.plugin.pandora.storage.ILocalStorage;

/**
 * Holds only static methods, so it is used without creating an instance.
 */
public abstract class RepositoryFactory {

    public static ILocalRepository createLocalRepository(AccountsStorage accountsStorage, PandoraNetworkService networkService, ILocalStorage localStorage, ICacheStorage cacheStorage) {
        return new LocalRepository(accountsStorage, networkService, localStorage, cacheStorage);
    }

    public static ICatalogRepository createCatalogRepository(ICacheStorage cacheStorage, AccountsStorage accountsStorage, PandoraNetworkService networkService) {
        return new CatalogRepository(cacheStorage, accountsStorage, networkService);
    }

    /**
     * cacheEnabled becomes the initial value that setOnline later overwrites.
     */
    public static IPandoraRepository createPandoraRepository(AccountsStorage accountsStorage,
                                                             PandoraNetworkService networkService,
                                                             ILocalRepository localRepository,
                                                             MediaCacheManager cacheManager,
                                                             boolean cacheEnabled) {
        return new PandoraRepository(accountsStorage, networkService, localRepository, cacheManager, cacheEnabled);
    }


}
