// Stand-in for the YouTube extractor library (org.schabi.newpipe.extractor, not served here), with the
// members the YouTube plugin calls: setDownloader sets the downloader every page goes through, getService
// looks a service up by name ("YouTube" is the only one).
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public final class NewPipe {

    private static Downloader downloader;

    private NewPipe() {
    }

    public static void setDownloader(Downloader d) {
        downloader = d;
    }

    public static StreamingService getService(String serviceName) throws ExtractionException {
        // Only "YouTube" is found here, in any case, while the library's service list also holds
        // SoundCloud and others.
        if (!"YouTube".equalsIgnoreCase(serviceName)) {
            throw new ExtractionException("No service named " + serviceName);
        }
        return new StreamingService(downloader);
    }
}
