/*
 * Wraps one playlist location string and turns it into a URL. The string is first tried as a URL.
 * If that fails, it is treated as a file path and built into a file URL through URI, which escapes
 * it. The M3U, PLS and ASX models all store their entries as these objects.
 */
package com.telvitor.parser.content;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * The location of a playlist entry as written in the playlist: a URL ("http://host/a.mp3",
 * "file:///sdcard/a%20b.mp3") or a plain file path, absolute or relative ("a/b c.mp3").
 */
public final class Content {

    private final String url;

    public Content(String aUrl) {
        url = aUrl;
    }

    /**
     * A string with a known protocol is taken as a URL. Any other string is a file path and gives
     * a file URL whose path starts with '/' and has the characters a URL path may not hold
     * escaped: "a/b c.mp3" gives "file:/a/b%20c.mp3". Callers resolve that path against the
     * playlist's folder first.
     */
    public URL getURL() throws MalformedURLException {
        try {
            // new URL fails for a string without a known protocol, such as "a/b c.mp3", and that
            // failure sends it to the file branch below.
            return new URL(url);
        } catch (MalformedURLException e) {
            // not a URL: a file path
        }
        try {
            // The multi-argument URI constructor quotes the characters a path may not hold. Its
            // URISyntaxException is rethrown as MalformedURLException, so callers catch only one
            // type.
            return new URI("file", null, url.startsWith("/") ? url : "/" + url, null).toURL();
        } catch (URISyntaxException e) {
            throw new MalformedURLException(e.getMessage());
        }
    }

    /**
     * The location as given to the constructor.
     */
    @Override
    public String toString() {
        return url;
    }
}
