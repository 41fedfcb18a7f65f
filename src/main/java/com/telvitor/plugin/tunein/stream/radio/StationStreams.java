package com.telvitor.plugin.tunein.stream.radio;

import java.util.List;

/**
 * The streams collected for a station, as reported back to the tune service.
 */
public class StationStreams {

    public final String id;
    public final String serverId;
    public final List<Stream> streams;

    public StationStreams(String id, String serverId, List<Stream> streams) {
        this.id = id;
        this.serverId = serverId;
        this.streams = streams;
    }
}
