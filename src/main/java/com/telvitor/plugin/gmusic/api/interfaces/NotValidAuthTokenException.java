/*
 * Checked exception carrying only a detail message; GoogleMusicAPI lists it in the throws clause
 * of each network call.
 */
package com.telvitor.plugin.gmusic.api.interfaces;

public class NotValidAuthTokenException extends Exception {

    public NotValidAuthTokenException(String detailMessage) {
        super(detailMessage);
    }

}
