// Part of the extractor stand-in (see NewPipe): the app's HTTP client; execute(request) executes a request.
package org.schabi.newpipe.extractor.downloader;

import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

import java.io.IOException;

public abstract class Downloader {

    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}
