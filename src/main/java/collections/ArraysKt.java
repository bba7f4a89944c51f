/*
 * Public entry points that forward to the array helpers in ArrayFilterKt. Each passes its argument
 * on unchanged and returns that helper's result.
 */
package collections;

import java.util.List;

/**
 * This file contains operations for arrays.
 */

public abstract class ArraysKt extends ArrayFilterKt {
    public static List filterNotNull(Object[] array) {
        return ArrayFilterKt.filterNotNull(array);
    }

    public static char single(char[] array) {
        return ArrayFilterKt.single(array);
    }
    public static Object singleOrNull(Object[] array) {
        return ArrayFilterKt.singleOrNull(array);
    }
}
