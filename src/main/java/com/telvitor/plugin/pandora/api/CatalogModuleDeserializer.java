/*
 * Turns a numeric module id in JSON into a ModuleType through ModuleType.findById.
 */
package com.telvitor.plugin.pandora.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.telvitor.plugin.pandora.category.ModuleType;

import java.lang.reflect.Type;

class CatalogModuleDeserializer implements JsonDeserializer<ModuleType> {

    @Override
    public ModuleType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Objects, arrays and JSON null give null; a string primitive that is not numeric makes
        // getAsInt throw NumberFormatException.
        return json.isJsonPrimitive() ? ModuleType.findById(json.getAsInt()) : null;
    }
}
