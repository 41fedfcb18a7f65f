/*
 * Root of request bodies; the adapter factory encrypts this type and every subclass of it.
 */
package com.telvitor.plugin.pandora.network;

class BaseRequest {

    long syncTime;

    public BaseRequest(long syncTime) {
        this.syncTime = syncTime;
    }
}
