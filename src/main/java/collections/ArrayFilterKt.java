/*
 * Array helpers that copy the non-null elements into a new list or a given collection, and that
 * take the sole element of an array. Each method first rejects a null array through Intrinsics,
 * which throws and names the parameter.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.Intrinsics;

/**
 * This file contains operations for arrays.
 */

abstract class ArrayFilterKt extends ArraysJvmKt {
    public static List filterNotNull(Object[] array) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        // Passes a fresh ArrayList to filterNotNullTo, so the result is mutable and keeps array
        // order. An empty or all-null array yields an empty list.
        return (List) filterNotNullTo(array, new ArrayList());
    }

    public static final Collection filterNotNullTo(Object[] array, Collection destination) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        Intrinsics.checkNotNullParameter(destination, "destination");

        // Adds to the caller's destination and returns that same object, so its existing contents
        // stay and duplicates are kept.
        for (Object element : array) {
            boolean notNull = element != null;
            if (notNull) {
                destination.add(element);
            }
        }
        return destination;
    }

    public static char single(char[] array) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        // Only length 1 returns a value. An empty array throws NoSuchElementException and a longer
        // one throws IllegalArgumentException.
        switch (array.length) {
            case 0:
                throw new NoSuchElementException("Array is empty.");
            case 1:
                return array[0];
            default:
                throw new IllegalArgumentException("Array has more than one element.");
        }
    }

    public static Object singleOrNull(Object[] array) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        // Returns null for zero elements, for two or more, and also when the lone element is
        // itself null, so these cases look the same to the caller.
        return array.length == 1 ? array[0] : null;
    }
}
