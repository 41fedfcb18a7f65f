/*
 * Both constructors take the string-only superclass path, so the type is always CUSTOM.
 */
package com.telvitor.db;

public class UnknownCountException extends MediaDBException {
    public UnknownCountException() {
        super("Unknown count");
    }

    public UnknownCountException(String message) {
        super(message);
    }
}
