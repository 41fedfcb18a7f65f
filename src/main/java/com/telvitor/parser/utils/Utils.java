/*
 * Flattens a playlist Sequence tree into a list of distinct media URLs. getUrls starts with an
 * empty list and hands it to collectUrls. collectUrls walks the components depth-first, adds each
 * Media's source URL the first time it appears, and recurses into nested Sequences. Other
 * component types are ignored.
 */
package com.telvitor.parser.utils;

import com.telvitor.parser.playlist.AbstractPlaylistComponent;
import com.telvitor.parser.playlist.Media;
import com.telvitor.parser.playlist.Sequence;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class Utils {

    public static List<URL> getUrls(Sequence aSequence) throws MalformedURLException {
        final List<URL> result = new ArrayList<URL>();
        collectUrls(aSequence, result);
        return result;
    }

    /**
     * Same as getUrls.
     */
    public static List<URL> getPlaylistMediaItems(Sequence aSequence) throws MalformedURLException {
        return getUrls(aSequence);
    }

    public static void collectUrls(Sequence aSequence, List<URL> aDestination) throws MalformedURLException {
        // Order of the result follows the tree: a nested sequence's URLs appear where that
        // sequence sits among its siblings.
        for (final AbstractPlaylistComponent component : aSequence.getComponents()) {
            if (component instanceof Media) {
                // A MalformedURLException here propagates and stops the walk, leaving aDestination
                // partly filled.
                final URL url = ((Media) component).getSource().getURL();
                // Duplicates are found with URL.equals, a linear scan per item, which may resolve
                // host names.
                if (!aDestination.contains(url)) {
                    aDestination.add(url);
                }
            } else if (component instanceof Sequence) {
                collectUrls((Sequence) component, aDestination);
            }
        }
    }
}
