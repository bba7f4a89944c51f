/*
 * Exposes an array as a fixed-size List backed by that same array.
 */
package collections;

import java.util.Arrays;
import java.util.List;

abstract class ArrayAsListKt {
    static List asList(Object[] array) {
        return Arrays.asList(array);
    }
}
