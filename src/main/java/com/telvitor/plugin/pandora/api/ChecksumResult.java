package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

/**
 * Result holding only the checksum string returned by the service.
 */
@Keep
class ChecksumResult {
    String checksum;

    public String getChecksum() {
        return checksum;
    }
}
