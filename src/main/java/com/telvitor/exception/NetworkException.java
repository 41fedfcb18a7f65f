/*
 * An IOException that also carries a status code, which is set at construction and read with
 * getStatusCode.
 */
package com.telvitor.exception;

import java.io.IOException;

public final class NetworkException extends IOException {

    private int mStatusCode = 0;

    public NetworkException(int status, String message) {
        super(message);
        mStatusCode = status;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
