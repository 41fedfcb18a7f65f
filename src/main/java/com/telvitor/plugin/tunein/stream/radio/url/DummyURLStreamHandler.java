/*
 * A handler whose only job is to exist, since URL needs one for a scheme before it can build such
 * a URL object.
 */
package com.telvitor.plugin.tunein.stream.radio.url;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Lets java.net.URL parse the radio schemes it doesn't know (mms, rtsp, icy...). Such URLs are
 * opened by the radio clients, never through URL.openConnection.
 */
public class DummyURLStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // Throwing here makes any stray openConnection fail loudly, naming the scheme and the URL.
        throw new IOException("No connection for " + url.getProtocol() + " URLs: " + url);
    }
}
