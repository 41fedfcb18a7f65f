/*
 * Holds the last artist and title seen, both starting out empty.
 */
package com.telvitor.plugin.tunein.radio.clients;

/* package */ class TrackInfo {
    public String title = "";
    public String artist = "";
}
