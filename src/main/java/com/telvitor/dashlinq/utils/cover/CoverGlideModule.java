/*
 * Configures the app's Glide instance so that it logs only errors.
 */
package com.telvitor.dashlinq.utils.cover;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

@GlideModule
public final class CoverGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setLogLevel(Log.ERROR);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Lets glide.load() accept the AlbumCoverLoaderData and ByteCoverLoaderData models that
        // CoverHelper builds, reading each as an InputStream.
        registry.append(AlbumCoverLoaderData.class, InputStream.class, new AlbumCoverLoader.Factory());
        registry.append(ByteCoverLoaderData.class, InputStream.class, new ByteCoverLoader.Factory());
    }
}
