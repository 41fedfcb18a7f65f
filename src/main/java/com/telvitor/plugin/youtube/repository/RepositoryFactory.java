/*
 * Builds the package's two repositories through static methods, hiding LocalRepository's
 * package-private constructor; the abstract class itself holds no state.
 */
package com.telvitor.plugin.youtube.repository;

import com.telvitor.plugin.youtube.playback.IUiCallbacks;
import com.telvitor.plugin.youtube.storage.ICacheStorage;
import com.telvitor.plugin.youtube.storage.ILocalStorage;

public abstract class RepositoryFactory {

    public static ILocalRepository createLocalRepository(ILocalStorage localStorage, ICacheStorage cacheStorage) {
        // Each call creates a new LocalRepository; instances are neither cached nor shared.
        return new LocalRepository(localStorage, cacheStorage);
    }

    public static IYoutubeRepository createYoutubeRepository(IUiCallbacks callbacks, ILocalRepository localRepository) {
        return new YoutubeRepository(callbacks, localRepository);
    }
}
