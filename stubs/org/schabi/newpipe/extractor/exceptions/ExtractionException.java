// Part of the extractor stand-in (see NewPipe): a page that can't be read or holds no streams.
package org.schabi.newpipe.extractor.exceptions;

public class ExtractionException extends Exception {

    public ExtractionException(String message) {
        super(message);
    }
}
