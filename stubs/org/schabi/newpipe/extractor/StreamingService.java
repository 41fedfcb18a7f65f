// Part of the extractor stand-in (see NewPipe): getStreamExtractor(url) gives the extractor of one watch page.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

public final class StreamingService {

    private final Downloader downloader;

    StreamingService(Downloader downloader) {
        this.downloader = downloader;
    }

    /** A watch page address: a "v" parameter names the video. */
    public StreamExtractor getStreamExtractor(String url) throws ExtractionException {
        // The library does not check the downloader here; a missing one fails only when a page is
        // fetched.
        if (downloader == null) {
            throw new ExtractionException("No downloader set");
        }
        // Short youtu.be addresses have no v parameter, so they fail here, though the library
        // accepts them.
        if (url == null || !url.matches(".*[?&]v=[^&]+.*")) {
            throw new ExtractionException("Not a video address: " + url);
        }
        return new StreamExtractor(downloader, url);
    }
}
