/*
 * Checked exception signalling that no cover was found, with optional message and cause.
 */
package com.telvitor.dashlinq.utils.cover;

public class CoverNotFoundException extends Exception{

    public CoverNotFoundException() {
    }

    public CoverNotFoundException(String message) {
        super(message);
    }

    public CoverNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
