/*
 * Both constructors go through the string-only superclass constructor, so this exception's type is
 * always CUSTOM.
 */
package com.telvitor.db;

public class OutdatedCountException extends MediaDBException {
    public OutdatedCountException() {
        super("Items are outdated");
    }

    public OutdatedCountException(String message) {
        super(message);
    }
}
