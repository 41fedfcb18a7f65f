/*
 * Wraps the checksum string returned by the server.
 */
package com.telvitor.plugin.pandora.network;

class ChecksumResult {

    String checksum;

    public String getChecksum() {
        return checksum;
    }
}
