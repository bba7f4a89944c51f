/*
 * Wraps one element in an immutable single-element list from Collections.singletonList and checks
 * that the result is not null.
 */
package collections;

import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

abstract class ListsJvmKt {
    public static final List singletonList2(Object element) {
        List listOf = Collections.singletonList(element);
        Intrinsics.checkNotNullExpressionValue(listOf, "singletonList(element)");
        return listOf;
    }
}
