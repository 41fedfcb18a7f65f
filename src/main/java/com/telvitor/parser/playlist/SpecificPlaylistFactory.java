/*
 * Singleton registry of the four format providers that detects a playlist file's format by trial.
 * It loads the whole file into memory once. It then orders the providers so those whose extension
 * matches the file name come first, and hands each a fresh stream over the same bytes until one
 * returns a model. Providers signal "not my format" by returning null, so the list order decides
 * which format wins for text that several could accept.
 */
package com.telvitor.parser.playlist;

import com.telvitor.parser.content.type.ContentType;
import com.telvitor.parser.playlist.asx.ASXProvider;
import com.telvitor.parser.playlist.m3u.M3UProvider;
import com.telvitor.parser.playlist.pls.PLSProvider;
import com.telvitor.parser.playlist.wpl.WPLProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The known playlist formats. M3U comes last because it takes almost any text.
 */
public final class SpecificPlaylistFactory {

    private static SpecificPlaylistFactory instance = null;

    /**
     * Arrays.asList gives a fixed-size list whose order is the trial order for files without a
     * matching extension. PLS sits ahead of M3U because M3U would accept a "[playlist]" file,
     * taking its lines as entries.
     */
    private final List<SpecificPlaylistProvider> providers = Arrays.<SpecificPlaylistProvider>asList(
            new ASXProvider(), new WPLProvider(), new PLSProvider(), new M3UProvider());

    private SpecificPlaylistFactory() {
    }

    /**
     * Synchronized so that two threads calling it for the first time do not each build an
     * instance.
     */
    public static synchronized SpecificPlaylistFactory getInstance() {
        if (instance == null) {
            instance = new SpecificPlaylistFactory();
        }
        return instance;
    }

    public List<SpecificPlaylistProvider> getProviders() {
        return providers;
    }

    /**
     * Null for an unknown id.
     */
    public SpecificPlaylistProvider getProvider(String id) {
        for (final SpecificPlaylistProvider provider : providers) {
            // Compares against provider ids such as "m3u". A null id equals none of them, so the
            // method returns null.
            if (provider.getId().equals(id)) {
                return provider;
            }
        }
        return null;
    }

    /**
     * The providers whose extensions match the file name try first, then the others, since
     * downloaded playlists are cached in files without an extension. Null if none reads the file.
     */
    public SpecificPlaylist readFrom(File file) throws IOException {
        final byte[] data = readBytes(file);
        final List<SpecificPlaylistProvider> ordered = new ArrayList<>();
        for (final SpecificPlaylistProvider provider : providers) {
            for (final ContentType contentType : provider.getContentTypes()) {
                // The contains check adds a provider only once, even when several of its content
                // types match the name.
                if (contentType.matchesExtension(file.getName()) && !ordered.contains(provider)) {
                    ordered.add(provider);
                }
            }
        }
        for (final SpecificPlaylistProvider provider : providers) {
            if (!ordered.contains(provider)) {
                ordered.add(provider);
            }
        }
        for (final SpecificPlaylistProvider provider : ordered) {
            // A new ByteArrayInputStream is made for each try, since the previous provider may
            // have read the data to its end. The null encoding makes the text readers decode as
            // UTF-8.
            final SpecificPlaylist playlist = provider.readFrom(new ByteArrayInputStream(data), null);
            if (playlist != null) {
                return playlist;
            }
        }
        return null;
    }

    private static byte[] readBytes(File file) throws IOException {
        final InputStream in = new FileInputStream(file);
        try {
            return readBytes(in);
        } finally {
            in.close();
        }
    }

    /**
     * Reads the stream to its end; the stream is not closed.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
