// Part of the extractor stand-in (see NewPipe): one stream of a video, with its format and address.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public abstract class Stream {

    private final String url;
    private final MediaFormat format;

    Stream(String url, MediaFormat format) {
        this.url = url;
        this.format = format;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public String getUrl() {
        return url;
    }
}
