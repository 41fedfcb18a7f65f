/*
 * Common contract for radio protocol clients. identify probes a URL and describes it as a Stream.
 * init, connect, read and close drive playback of a chosen Stream. The TYPE constants are the
 * serverType values RadioClientFactory switches on.
 */
package com.telvitor.plugin.tunein.radio.clients;

import com.telvitor.plugin.tunein.radio.Stream;

import java.io.IOException;
import java.net.URL;

public interface IRadioClient {

    int TYPE_SHOUTCAST = 1;

    int TYPE_MMS = 2;

    int TYPE_DIRECT = 3;

    void init(Stream station) throws IOException;

    Stream connect() throws IOException;

    int read(byte[] buffer) throws IOException;

    Stream identify(URL location);

    void close();

    Stream getStream();

    String getTitle();

    String getArtist();
}
