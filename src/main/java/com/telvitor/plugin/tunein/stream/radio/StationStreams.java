package com.telvitor.plugin.tunein.stream.radio;

import java.util.List;

/**
 * Declares no fields, so an instance carries none of the constructor arguments.
 */
public class StationStreams {

    public StationStreams(String id, String serverId, List<Stream> streams) {
    }
}
