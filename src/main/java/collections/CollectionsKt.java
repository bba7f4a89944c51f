/*
 * Public facade over the package's list and iterable helpers. Each static method forwards to
 * ListsKt, IterablesKt, CollectionSizeKt or CollectionAddKt and returns the result unchanged, with
 * no checks of its own.
 */
package collections;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * This file contains operations for collections.
 */

public abstract class CollectionsKt extends IterablesKt {
    public static List listOf(Object... elements) {
        return ListsKt.listOf(elements);
    }

    /**
     * IterablesKt.zip calls this with a default of 10 for each input to presize its result list.
     */
    public static int collectionSizeOrDefault(Iterable iterable, int defaultSize) {
        return CollectionSizeKt.collectionSizeOrDefault(iterable, defaultSize);
    }
    public static boolean addAllFrom(Collection collection, Iterable elements) {
        return CollectionAddKt.addAllFrom(collection, elements);
    }

    public static List optimizeReadOnlyList(List list) {
        return ListsKt.optimizeReadOnlyList(list);
    }

    /**
     * Always throws through ListsKt, but it is declared void, so a caller still needs its own
     * return or throw after the call where the compiler demands one.
     */
    public static void throwIndexOverflow() {
        ListsKt.throwIndexOverflow();
    }

    public static List toList(Iterable iterable) {
        return IterablesKt.toList(iterable);
    }

    public static Set toSet(Iterable iterable) {
        return IterablesKt.toSet(iterable);
    }

    public static List zip(Iterable iterable, Iterable other) {
        return IterablesKt.zip(iterable, other);
    }

}
