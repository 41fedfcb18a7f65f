/*
 * Checked exception thrown by the cover lookups when a response holds no usable image URL,
 * optionally wrapping the parsing error.
 */
package com.telvitor.core.player.utils.searchcover;

public class CoverNotFoundException extends Exception {

    public CoverNotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public CoverNotFoundException(String detailMessage) {
        super(detailMessage);
    }

}
