/*
 * Writes a request object as encrypted hex in place of its JSON; reading is not supported.
 */
package com.telvitor.plugin.pandora.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.utils.EncryptionUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;

class EncryptedRequestAdapter<T> extends TypeAdapter<T> {
    private final Gson gson;
    private final Type objectType;

    EncryptedRequestAdapter(Gson gson, Type objectType) {
        this.gson = gson;
        this.objectType = objectType;
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        if (value != null) {
            try {
                // The inner Gson must not route objectType back to this adapter, or toJson would
                // recurse without end.
                String json = gson.toJson(value, objectType);
                PandoraLogger.logDebug(EncryptedRequestAdapter.class.getName(), String.valueOf(objectType));
                // jsonValue writes the hex text verbatim into the output, with no quoting or
                // escaping.
                out.jsonValue(EncryptionUtils.encryptToHex(json));
            } catch (GeneralSecurityException ignore) {
                out.nullValue();
            }
        } else {
            out.nullValue();
        }
    }

    @Override
    public T read(JsonReader in) {
        //read method not implemented
        return null;
    }
}
