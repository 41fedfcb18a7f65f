package com.telvitor.plugin.tunein.stream.radio.url;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

// Returns a dummy handler for radio stream schemes that java.net.URL does not know;
// for any other protocol null is returned so the default handler is used.
public class TuneinURLStreamHandlerFactory implements URLStreamHandlerFactory {
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (protocol.equalsIgnoreCase("mms")    ||
            protocol.equalsIgnoreCase("mmsu")   ||
            protocol.equalsIgnoreCase("mmst")   ||
            protocol.equalsIgnoreCase("rtsp")   ||
            protocol.equalsIgnoreCase("rtspu")  ||
            protocol.equalsIgnoreCase("rtspt") ||
            protocol.equalsIgnoreCase("icy") ||
            protocol.equalsIgnoreCase("icyx")) {
            // Returning a handler lets new URL(...) accept these schemes instead of throwing
            // MalformedURLException. The name check ignores case.
            return new DummyURLStreamHandler();
        }

        // null makes java.net.URL fall back to its default handler.
        return null;
    }
}
