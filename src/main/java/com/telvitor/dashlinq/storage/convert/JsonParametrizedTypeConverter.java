/*
 * Cupboard calls toContentValue when saving and fromCursorValue when loading. Both use the same
 * ParameterizedType, so Gson restores the element types; for example, List<Integer> elements come
 * back as Integer, not the Double that Gson would give without the type.
 */
package com.telvitor.dashlinq.storage.convert;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;

import nl.qbusict.cupboard.convert.EntityConverter;
import nl.qbusict.cupboard.convert.FieldConverter;

/**
 * Stores a field of a parameterized type (such as List&lt;String&gt;) as Gson JSON in a TEXT column.
 */
public class JsonParametrizedTypeConverter<T> implements FieldConverter<T> {

    private final ParameterizedType type;
    private final Gson gson;

    public JsonParametrizedTypeConverter(ParameterizedType type) {
        this.type = type;
        // One Gson per converter, reused for every row.
        this.gson = new Gson();
    }

    @Override
    public T fromCursorValue(Cursor cursor, int columnIndex) {

        final String json = cursor.getString(columnIndex);
        return gson.fromJson(json, type);
    }

    @Override
    public EntityConverter.ColumnType getColumnType() {
        return EntityConverter.ColumnType.TEXT;
    }

    @Override
    public void toContentValue(T value, String key, ContentValues values) {
        values.put(key, gson.toJson(value, type));
    }
}
