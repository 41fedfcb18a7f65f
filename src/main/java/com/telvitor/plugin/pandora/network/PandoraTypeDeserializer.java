/*
 * Gson deserializer that turns a JSON type code into a PandoraType through PandoraType.find.
 */
package com.telvitor.plugin.pandora.network;

import android.support.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

class PandoraTypeDeserializer implements JsonDeserializer<PandoraType> {
    /**
     * Objects, arrays and JSON null give null. Any primitive, including a number, is read as a
     * string, and unmatched codes become UNKNOWN.
     */
    @Nullable
    @Override
    public PandoraType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonPrimitive()) {
            return PandoraType.find(json.getAsString());
        }
        return null;
    }
}
