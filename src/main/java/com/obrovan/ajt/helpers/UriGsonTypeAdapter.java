/*
 * Lets Gson read and write android Uri values as JSON strings. Serialization emits the Uri's
 * string form, and deserialization parses it back. A non-primitive element is parsed from its raw
 * JSON text instead.
 */
package com.obrovan.ajt.helpers;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UriGsonTypeAdapter implements JsonDeserializer<Uri>, JsonSerializer<Uri> {
    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Read primitives without the surrounding JSON quotes
        return Uri.parse(json.isJsonPrimitive() ? json.getAsString() : json.toString());
    }

    @Override
    public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
        // Wrapping the string in a JsonPrimitive makes Gson write it as a quoted JSON string,
        // which deserialize reads back with getAsString.
        return new JsonPrimitive(src.toString());
    }
}
