/*
 * Returns a fixed-size List view of an array, checking both the array and the returned list for
 * null.
 */
package collections;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

abstract class ArraysJvmKt extends ArraysBaseKt {
    public static final List asList2(Object[] array) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        List list = ArrayAsListKt.asList(array);
        Intrinsics.checkNotNullExpressionValue(list, "asList(this)");
        return list;
    }
}
