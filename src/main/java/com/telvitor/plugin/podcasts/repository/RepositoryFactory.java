/*
 * Static factories that build the package-private PodcastsRepository and the local repository,
 * exposing only their interfaces.
 */
package com.telvitor.plugin.podcasts.repository;

import com.telvitor.plugin.podcasts.playback.IUiCallbacks;
import com.telvitor.plugin.podcasts.storage.ICacheStorage;
import com.telvitor.plugin.podcasts.storage.ILocalStorage;

public abstract class RepositoryFactory {
    /**
     * Each call makes a new instance that keeps all cached state through the given local
     * repository.
     */
    public static IPodcastsRepository createPodcastsRepository(IUiCallbacks uiCallbacks,
                                                               ILocalRepository localRepository) {
        return new PodcastsRepository(uiCallbacks, localRepository);
    }

    public static ILocalRepository createLocalRepository(ILocalStorage localStorage,
                                                         ICacheStorage cacheStorage) {
        return new LocalRepository(localStorage, cacheStorage);
    }
}
