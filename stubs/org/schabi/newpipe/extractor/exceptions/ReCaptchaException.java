// Part of the extractor stand-in (see NewPipe): the site asks for a captcha (the downloader's HTTP 429).
package org.schabi.newpipe.extractor.exceptions;

public class ReCaptchaException extends ExtractionException {

    public ReCaptchaException(String message, String url) {
        super(message + ": " + url);
    }
}
