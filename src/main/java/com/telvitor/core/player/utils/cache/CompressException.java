/*
 * Checked exception with a message; the cover download throws it when decoding yields no bitmap.
 */
package com.telvitor.core.player.utils.cache;

public class CompressException extends Exception {

    public CompressException(String message) {
        super(message);
    }
}
