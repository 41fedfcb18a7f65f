package com.telvitor.plugin.tunein.stream.radio.clients;

import com.telvitor.plugin.tunein.stream.radio.Stream;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * In the shown clients, identify returns null for URLs the client cannot handle. setStream must
 * precede connect, and connect must precede read.
 */
public interface IRadioClient {

    Stream identify(URL url);

    void setStream(Stream stream) throws MalformedURLException;

    Stream connect() throws IOException;

    int read(byte[] buffer, int size) throws IOException;

    int getBufferSize();

    String getArtist();

    String getTitle();

    void close();

}
