/*
 * Stores a field of one fixed class as a Gson JSON string in a TEXT column and parses it back when
 * a row is read.
 */
package com.telvitor.dashlinq.storage.convert;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import nl.qbusict.cupboard.convert.EntityConverter;
import nl.qbusict.cupboard.convert.FieldConverter;

public class JsonConverter<T> implements FieldConverter<T> {

    final Class<T> clazz;
    final Gson gson;

    public JsonConverter(Class<T> clazz) {
        this.clazz = clazz;
        this.gson = new Gson();
    }

    @Override
    public T fromCursorValue(Cursor cursor, int columnIndex) {

        final String json = cursor.getString(columnIndex);
        // A null column value gives null, since Gson returns null for null input.
        return gson.fromJson(json, clazz);
    }

    @Override
    public EntityConverter.ColumnType getColumnType() {
        return EntityConverter.ColumnType.TEXT;
    }

    @Override
    public void toContentValue(T value, String key, ContentValues values) {
        // Serializes against the declared class, so fields that exist only in a subclass are not
        // written.
        values.put(key, gson.toJson(value, clazz));
    }
}
