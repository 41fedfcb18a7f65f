/*
 * Lets Cupboard store fields of generic types, such as lists, by handing every parameterized type
 * to a JSON converter.
 */
package com.telvitor.dashlinq.storage.convert;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.FieldConverter;
import nl.qbusict.cupboard.convert.FieldConverterFactory;

public class GenericFieldConverterFactory implements FieldConverterFactory {
    @Override
    public FieldConverter<?> create(Cupboard cupboard, Type type) {
        if (type instanceof ParameterizedType) {
            return new JsonParametrizedTypeConverter<>((ParameterizedType) type);
        }
        // Null tells Cupboard that this factory does not handle the type, so its other converters
        // are tried.
        return null;
    }
}
