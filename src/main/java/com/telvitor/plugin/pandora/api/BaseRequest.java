/*
 * Root request body; EncryptedRequestAdaptersFactory encrypts it and every subclass.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class BaseRequest {
    long syncTime;

    public BaseRequest(long syncTime) {
        this.syncTime = syncTime;
    }
}
