package com.telvitor.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Helpers for the int[] id lists the media categories keep. A null array counts as empty.
 */
public class ArrayUtils {
    /**
     * Elements must be non-null, because unboxing a null throws. The result follows the
     * collection's iteration order.
     */
    public static int[] collectionToArray(Collection<Integer> collection) {
        final int[] array = new int[collection.size()];

        int i = 0;
        for (int id : collection) {
            array[i++] = id;
        }
        return array;
    }

    /**
     * Same as collectionToArray, but a null collection gives an empty array.
     */
    public static int[] toIntArray(Collection<Integer> collection) {
        return collection != null ? collectionToArray(collection) : new int[0];
    }

    /**
     * Appends the values of added to array, keeping duplicates: {1,2} and {2,3} give {1,2,2,3}.
     */
    public static int[] add(int[] array, int[] added) {
        return mergeWithDuplicates(array, added);
    }

    public static int[] add(int[] array, int value) {
        return mergeWithDuplicates(array, new int[]{value});
    }

    public static int[] addIntArray(int[] array, int[] added) {
        return mergeWithDuplicates(array, added);
    }

    public static int[] concat(int[] array, int[] added) {
        return mergeWithDuplicates(array, added);
    }

    public static boolean contains(int[] array, int value) {
        return findIndex(array, value) != -1;
    }

    /**
     * Index of the first occurrence of value, or -1 when it is absent.
     */
    public static int findIndex(int[] array, int value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == value) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns a copy without the entry at index. An index outside the array (such as -1 from
     * findIndex) returns the array unchanged.
     */
    public static int[] remove(int[] array, int index) {
        if (array == null || index < 0 || index >= array.length) {
            return array;
        }
        final int[] result = new int[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    /**
     * [0] is old followed by the values of neu that old does not hold yet, [1] only those added
     * values: {1,2} and {2,3} give {1,2,3} and {3}. A null neu gives old and null.
     */
    public static int[][] mergeAdvanced(int[] old, int[] neu) {
        final int[] base = old != null ? old : new int[0];
        if (neu == null) {
            return new int[][]{base, null};
        }
        final Collection<Integer> known = new LinkedHashSet<>(toList(base));
        final Collection<Integer> added = new LinkedHashSet<>();
        for (int id : neu) {
            if (known.add(id)) {
                added.add(id);
            }
        }
        final int[] addedArray = collectionToArray(added);
        return new int[][]{mergeWithDuplicates(base, addedArray), addedArray};
    }

    /**
     * Returns the master entries that are absent from diff, keeping their order and duplicates:
     * {3,1,3,2} minus {3} gives {1,2}. This sorts the caller's diff array in place. A null or
     * empty diff returns master itself.
     */
    public static int[] diff(int[] master, int[] diff) {
        if (diff != null && diff.length != 0) {
            Arrays.sort(diff);
            final List<Integer> intersection = new LinkedList<>();

            for (int id : master) {
                if (Arrays.binarySearch(diff, id) < 0) {
                    intersection.add(id);
                }
            }
            return collectionToArray(intersection);
        } else {
            return master;
        }
    }

    public static String join(String... param) {
        return TextUtils.join("<:>", Arrays.asList(param));
    }

    /**
     * Skips null arrays and keeps the first occurrence of each value: {1,2} and {2,3} give
     * {1,2,3}.
     */
    public static int[] merge(int[]... local) {
        final Collection<Integer> merged = new LinkedHashSet<>();
        for (int[] value : local) {
            if (value != null) {
                for (int id : value) {
                    merged.add(id);
                }
            }
        }
        return ArrayUtils.collectionToArray(merged);
    }

    @NonNull
    public static int[] mergeWithDuplicates(int[]... arrays) {
        // Keeps duplicates, and null parts count as length 0: {1}, null, {1,2} gives {1,1,2}.
        final int[] merged = new int[size(arrays)];
        for (int i = 0; i < arrays.length; i++) {
            final int[] subArray = arrays[i];

            if (size(subArray) > 0) {
                // offset is the total length of all preceding arrays
                final int offset = size(Arrays.copyOf(arrays, i));
                System.arraycopy(subArray, 0, merged, offset, subArray.length);
            }
        }
        return merged;
    }

    public static int size(int[]... arrays) {
        int i = 0;
        for (int[] array : arrays) {
            i += (array != null) ? array.length : 0;
        }
        return i;
    }

    public static String[] split(String array) {
        // Null or empty input gives an empty array, not one empty element.
        if (TextUtils.isEmpty(array)) {
            return new String[0];
        } else {
            return TextUtils.split(array, "<:>");
        }
    }

    /**
     * playSequence must be non-null.
     */
    public static List<Integer> toList(final int[] playSequence) {
        return new LinkedList<Integer>() {{
            for (int i : playSequence) {
                add(i);
            }
        }};
    }
}
