/*
 * Holds one decoded API answer, generic over the type of its result. Callers check getStat before
 * relying on getResult, or on getMessage and getCode.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

/**
 * The envelope of every tuner API answer: "stat" is ok or fail, a successful answer carries its
 * data in "result", a failed one its "message" and "code".
 */
@Keep
class PandoraResponse<T> {

    ResponseState stat;
    T result;
    String message;
    int code;

    /**
     * Leaves result null, so an answer built here carries no data.
     */
    PandoraResponse(ResponseState stat, String message, int code) {
        this.stat = stat;
        this.message = message;
        this.code = code;
    }

    public ResponseState getStat() {
        return stat;
    }

    public T getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    @Keep
    enum ResponseState {
        ok,
        fail
    }
}
