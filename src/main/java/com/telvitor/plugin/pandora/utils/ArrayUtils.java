package com.telvitor.plugin.pandora.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telvitor.plugin.pandora.category.CacheModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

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

    public static int[] modelsToIdsArray(Collection<? extends CacheModel> cachedModels) {
        if (cachedModels != null) {
            final int[] array = new int[cachedModels.size()];

            int i = 0;
            for (CacheModel cacheModel : cachedModels) {
                array[i++] = cacheModel.getID();
            }
            return array;
        } else {
            // Null input gives an empty array, never null.
            return new int[0];
        }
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
