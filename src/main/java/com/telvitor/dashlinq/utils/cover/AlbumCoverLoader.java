/*
 * Glide model loader that turns every AlbumCoverLoaderData into a load backed by
 * AlbumCoverFetcher, with the data object itself as the cache key. Factory builds a new, stateless
 * loader each time and has nothing to release.
 */
package com.telvitor.dashlinq.utils.cover;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

class AlbumCoverLoader implements ModelLoader<AlbumCoverLoaderData, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(AlbumCoverLoaderData albumCoverLoaderData, int width, int height, Options options) {
        // Width and height are ignored; the cover is fetched at whatever size the search URL
        // serves.
        return new LoadData<>(albumCoverLoaderData, new AlbumCoverFetcher(albumCoverLoaderData));
    }

    @Override
    public boolean handles(AlbumCoverLoaderData albumCoverLoaderData) {
        // Accepts every model, so whether a cover exists is found out only when the fetch runs.
        return true;
    }

    static class Factory implements ModelLoaderFactory<AlbumCoverLoaderData, InputStream> {

        @Override
        public ModelLoader<AlbumCoverLoaderData, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new AlbumCoverLoader();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
