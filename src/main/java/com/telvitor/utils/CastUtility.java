/*
 * Each method builds a new collection and casts every element with Class.cast, so the result
 * shares no structure with the input.
 */
package com.telvitor.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Typed copies of collections that come back untyped (Serializable extras, task results). Anything
 * that is not a collection (or map) of the right kind, null included, gives null; an element of
 * another type throws ClassCastException.
 */
public class CastUtility {

    public static <T> List<T> castList(Object object, Class<T> clazz) {
        if (!(object instanceof Collection)) {
            return null;
        }
        final List<T> result = new ArrayList<>();
        for (Object item : (Collection<?>) object) {
            // Class.cast lets null through, so null entries are kept in the result.
            result.add(clazz.cast(item));
        }
        return result;
    }

    public static <T> HashSet<T> castHashSet(Object object, Class<T> clazz) {
        final List<T> list = castList(object, clazz);
        // Duplicates collapse in the set, e.g. [a, a, b] gives a set of two.
        return list != null ? new HashSet<>(list) : null;
    }

    public static <K, V> Map<K, V> castMap(Object object, Class<K> keyClass, Class<V> valueClass) {
        if (!(object instanceof Map)) {
            return null;
        }
        final Map<K, V> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
            // A key or value of the wrong class throws partway and no result is returned; null
            // keys and values are kept.
            result.put(keyClass.cast(entry.getKey()), valueClass.cast(entry.getValue()));
        }
        return result;
    }
}
