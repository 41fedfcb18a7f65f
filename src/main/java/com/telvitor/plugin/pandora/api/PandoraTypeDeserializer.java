/*
 * Gson deserializer for PandoraType, registered in PandoraNetworkService. A JSON primitive's text
 * goes through PandoraType.find, so unknown codes become UNKNOWN, while objects, arrays and JSON
 * null give null.
 */
package com.telvitor.plugin.pandora.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

class PandoraTypeDeserializer implements JsonDeserializer<PandoraType> {

    @Override
    public PandoraType deserialize(final JsonElement json, final Type typeOfT,
                                   final JsonDeserializationContext context) {
        if (!json.isJsonPrimitive()) {
            return null;
        }
        final String s = json.getAsString();
        return PandoraType.find(s);
    }

}
