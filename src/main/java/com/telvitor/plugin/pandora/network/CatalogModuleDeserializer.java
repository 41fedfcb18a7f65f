/*
 * Gson deserializer that turns a numeric JSON value into a ModuleType by looking up its id.
 */
package com.telvitor.plugin.pandora.network;

import android.support.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.telvitor.plugin.pandora.category.ModuleType;

import java.lang.reflect.Type;

class CatalogModuleDeserializer implements JsonDeserializer<ModuleType> {

    @Nullable
    @Override
    public ModuleType deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        ModuleType value = null;
        // Only primitives are mapped; objects, arrays and JSON null give null, and a primitive
        // that is not a number makes getAsInt throw.
        if (json.isJsonPrimitive()) {
            value = ModuleType.findById(json.getAsInt());
        }
        return value;
    }
}
