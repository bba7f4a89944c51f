/*
 * Turns iterables into lists, sets and pairwise zips. toList and toSet branch on a Collection's
 * size: empty and single-element inputs get an empty or singleton result, larger collections are
 * copied, and plain iterables are drained through appendTo first. toMutableList and copyToList
 * hand back a new ArrayList for any Collection. zip walks two iterators in step.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * This file contains operations for collections and iterables.
 */

abstract class IterablesKt extends IterablesBaseKt {
    /**
     * Adds each element in iteration order and returns the destination passed in, so the caller's
     * collection type decides ordering and how duplicates are handled.
     */
    public static final Collection appendTo(Iterable iterable, Collection collection) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        Intrinsics.checkNotNullParameter(collection, "destination");

        for (Object element : iterable) {
            collection.add(element);
        }
        return collection;
    }

    public static List toList(Iterable iterable) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        // A Collection reports its size up front, so the 0 and 1 cases skip copying. Only other
        // iterables must be drained before their size is known.
        if (iterable instanceof Collection) {
            int size = ((Collection) iterable).size();
            switch (size) {
                case 0:
                    return ListsKt.emptyList();
                case 1:
                    // A List is read by index. For any other collection, the first iterator
                    // element is the only one. The singleton result is immutable.
                    return ListsJvmKt.singletonList2((iterable instanceof List) ? ((List) iterable).get(0) : iterable.iterator().next());
                default:
                    Collection collection = (Collection) iterable;
                    // Two or more elements produce a new ArrayList copy, so later changes to the
                    // source do not show in the result.
                    return IterablesKt.copyToList(collection);
            }
        }
        // When the size is unknown, the elements are drained into an ArrayList.
        // optimizeReadOnlyList then swaps a 0- or 1-element result for the empty list or a
        // singleton.
        List list = IterablesKt.toMutableList(iterable);
        return CollectionsKt.optimizeReadOnlyList(list);
    }

    public static final List toMutableList(Iterable iterable) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        if (iterable instanceof Collection) {
            Collection collection = (Collection) iterable;
            return IterablesKt.copyToList(collection);
        }
        Collection collection = IterablesKt.appendTo(iterable, new ArrayList());
        return (List) collection;
    }

    public static final List copyToList(Collection collection) {
        Intrinsics.checkNotNullParameter(collection, "<this>");
        return new ArrayList(collection);
    }

    public static Set toSet(Iterable iterable) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        if (iterable instanceof Collection) {
            int size = ((Collection) iterable).size();
            switch (size) {
                case 0:
                    return SetsKt.emptySet();
                case 1:
                    return SetsJvmKt.singletonSet((iterable instanceof List) ? ((List) iterable).get(0) : iterable.iterator().next());
                default:
                    // The LinkedHashSet is presized from the source size through mapCapacity: 4
                    // elements give 4/0.75+1 = 6. Duplicates collapse and first-seen order is
                    // kept, so the set can be smaller than the source.
                    return (Set) IterablesKt.appendTo(iterable, new LinkedHashSet(MapsKt.mapCapacity(((Collection) iterable).size())));
            }
        }
        return SetsKt.optimizeReadOnlySet((Set) IterablesKt.appendTo(iterable, new LinkedHashSet()));
    }

    public static List zip(Iterable iterable, Iterable other) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        Intrinsics.checkNotNullParameter(other, "other");
        Iterator iteratorT = iterable.iterator();
        Iterator iteratorR = other.iterator();
        // The capacity is the smaller of the two values from collectionSizeOrDefault, each called
        // with a fallback of 10.
        ArrayList list = new ArrayList(Math.min(CollectionsKt.collectionSizeOrDefault(iterable, 10), CollectionsKt.collectionSizeOrDefault(other, 10)));
        // Stops as soon as either side runs out, so the extra elements of the longer input are
        // dropped. Each entry is a kotlin Pair built by TuplesKt.to.
        while (iteratorT.hasNext() && iteratorR.hasNext()) {
            list.add(TuplesKt.to(iteratorT.next(), iteratorR.next()));
        }
        return list;
    }
}
