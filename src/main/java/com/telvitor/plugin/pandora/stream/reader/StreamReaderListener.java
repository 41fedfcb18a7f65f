/*
 * Callbacks that PandoraStreamReader makes from its reading thread: stream opened, each data
 * chunk, end of stream, and a final error.
 */
package com.telvitor.plugin.pandora.stream.reader;

import com.telvitor.media.IStreamCache;

import java.io.IOException;

public interface StreamReaderListener {
    void onStreamOpened();

    void onStreamEnd() throws IOException;

    void onError(IStreamCache.ERROR_TYPE errorType, String message) throws IOException;

    void onData(byte[] buffer, int length);
}
