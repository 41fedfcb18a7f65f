/*
 * Hands out the encrypting adapter for BaseRequest and all its subclasses, leaving every other
 * type to Gson's other factories.
 */
package com.telvitor.plugin.pandora.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

class EncryptedRequestAdaptersFactory implements TypeAdapterFactory {
    private final Gson gson;

    EncryptedRequestAdaptersFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<?> keyType = type.getRawType();
        if (BaseRequest.class.isAssignableFrom(keyType)) {
            // Uses the stored Gson rather than the one being built; if the stored one also held
            // this factory, the adapter would recurse.
            return (TypeAdapter<T>) new EncryptedRequestAdapter<>(this.gson, keyType);
        }
        // Null tells Gson that this factory does not handle the type.
        return null;
    }
}
