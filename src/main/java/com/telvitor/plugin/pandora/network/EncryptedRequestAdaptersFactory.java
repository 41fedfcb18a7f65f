/*
 * Gson factory that sends BaseRequest and each subclass, such as the authorized request types,
 * through EncryptedRequestAdapter, and returns null for other types so Gson picks its usual
 * adapter.
 */
package com.telvitor.plugin.pandora.network;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

class EncryptedRequestAdaptersFactory implements TypeAdapterFactory {

    private final Gson mPureGson;

    EncryptedRequestAdaptersFactory(Gson gson) {
        mPureGson = gson;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // Matches BaseRequest itself and all its subclasses; the inner Gson then serializes by the
        // raw class, without generic type arguments.
        if (BaseRequest.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new EncryptedRequestAdapter<>(mPureGson, rawType);
        }
        return null;
    }
}
