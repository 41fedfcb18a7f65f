/*
 * Tests of ArrayUtils merging with duplicates dropped, index lookup, removal by index and
 * appending.
 */
package com.telvitor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ArrayUtilsTest {

    @Test
    public void mergeKeepsOrderAndDropsRepeats() {
        // The null array is skipped, and 2, present in both arrays, appears once, at its first
        // position.
        assertArrayEquals(new int[]{1, 2, 3}, ArrayUtils.merge(new int[]{1, 2}, null, new int[]{2, 3}));
        // A page of more items: [0] is the held list grown by the new ids, [1] only those ids.
        int[][] merged = ArrayUtils.mergeAdvanced(new int[]{5, 7}, new int[]{7, 8, 8, 9});
        assertArrayEquals(new int[]{5, 7, 8, 9}, merged[0]);
        assertArrayEquals(new int[]{8, 9}, merged[1]);
        // A page that only repeats held ids gives an empty array of new ids, not null.
        assertEquals(0, ArrayUtils.mergeAdvanced(merged[0], new int[]{5})[1].length);
        // When both inputs are null, the array of new ids is null.
        assertNull(ArrayUtils.mergeAdvanced(null, null)[1]);
    }

    @Test
    public void removeByFoundIndex() {
        int[] ids = {4, 0, 6};
        assertArrayEquals(new int[]{4, 6}, ArrayUtils.remove(ids, ArrayUtils.findIndex(ids, 0)));
        // Absent value: findIndex gives -1 and remove leaves the array as it is.
        assertEquals(-1, ArrayUtils.findIndex(ids, 9));
        assertArrayEquals(ids, ArrayUtils.remove(ids, -1));
        // add appends even a value that is already present.
        assertArrayEquals(new int[]{4, 0, 6, 0}, ArrayUtils.add(ids, 0));
    }
}
