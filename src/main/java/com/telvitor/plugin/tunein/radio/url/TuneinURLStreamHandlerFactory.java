/*
 * Picks the URL stream handler for streaming-media schemes: the MMS, RTSP and ICY variants,
 * matched case-insensitively, each get a new DummyURLStreamHandler.
 */
package com.telvitor.plugin.tunein.radio.url;

import android.support.annotation.Nullable;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class TuneinURLStreamHandlerFactory implements URLStreamHandlerFactory {

    @Nullable
    @Override
    public URLStreamHandler createURLStreamHandler(final String protocol) {
        if (protocol.equalsIgnoreCase("mms")
                || protocol.equalsIgnoreCase("mmsu")
                || protocol.equalsIgnoreCase("mmst")
                || protocol.equalsIgnoreCase("rtsp")
                || protocol.equalsIgnoreCase("rtspu")
                || protocol.equalsIgnoreCase("rtspt")
                || protocol.equalsIgnoreCase("icy")
                || protocol.equalsIgnoreCase("icyx")) {

            return new DummyURLStreamHandler();

        } else {
            // Returning null lets java.net.URL fall back to its built-in handler lookup, so
            // schemes such as http resolve as usual.
            return null;
        }
    }
}
