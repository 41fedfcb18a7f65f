/*
 * Gson adapter that writes a request object as one encrypted JSON value: it serializes the value
 * with a separate Gson, encrypts that JSON text and writes the result verbatim.
 */
package com.telvitor.plugin.pandora.network;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.telvitor.plugin.pandora.utils.EncryptionUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;

class EncryptedRequestAdapter<T> extends TypeAdapter<T> {

    private final Gson mGson;
    private final Type mType;

    EncryptedRequestAdapter(Gson gson, Type type) {
        mGson = gson;
        mType = type;
    }

    @Nullable
    @Override
    public T read(JsonReader in) throws IOException {
        return null;
    }

    @Override
    public void write(JsonWriter writer, T value) throws IOException {
        if (value != null) {
            try {
                // Uses the Gson from the constructor, not the one calling this adapter; if that
                // Gson also routed this type here, the call would recurse.
                String requestSource = mGson.toJson(value, mType);
                String encryptedValue = EncryptionUtils.encrypt(requestSource);
                // jsonValue writes the string raw, without quoting or escaping, so the encrypted
                // result must already be valid JSON text.
                writer.jsonValue(encryptedValue);
            } catch (GeneralSecurityException error) {
                // An encryption failure writes JSON null and the exception goes no further.
                writer.nullValue();
            }
        } else {
            writer.nullValue();
        }
    }
}
