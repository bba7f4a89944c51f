/*
 * List helpers for the empty list, listOf over varargs, and shrinking small read-only lists.
 */
package collections;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * This file contains operations for lists.
 */

abstract class ListsKt extends ListsJvmKt {
    public static final List emptyList() {
        // Returns the EMPTY value held by EmptyListHolder rather than building a new list.
        return EmptyListHolder.EMPTY;
    }
    public static List listOf(Object... elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        // Non-empty varargs become a fixed-size view over the same array, so later writes to that
        // array show through. Zero arguments give the empty list.
        return elements.length > 0 ? ArraysJvmKt.asList2(elements) : ListsKt.emptyList();
    }

    public static List optimizeReadOnlyList(List list) {
        Intrinsics.checkNotNullParameter(list, "<this>");
        // A list with two or more elements is returned as is, not copied.
        switch (list.size()) {
            case 0:
                return ListsKt.emptyList();
            case 1:
                return ListsJvmKt.singletonList2(list.get(0));
            default:
                return list;
        }
    }

    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }

}
