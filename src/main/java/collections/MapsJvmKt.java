/*
 * Map helpers that compute a hash map capacity for an expected size and build immutable
 * single-entry maps from a Pair or from a map's first entry.
 */
package collections;

import java.util.Collections;
import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

abstract class MapsJvmKt extends MapsBaseKt {
    public static int capacityFor(int expectedSize) {
        // A negative size is returned unchanged. Below 3 the result is size+1, so 2 gives 3.
        // Otherwise it is size/0.75+1 truncated, so 12 gives 17, leaving room under the default
        // 0.75 load factor.
        if (expectedSize >= 0) {
            if (expectedSize < 3) {
                expectedSize++;
            } else if (expectedSize < 1073741824) {
                expectedSize = (int) (expectedSize / 0.75F + 1.0F);
            } else {
                // From 2^30 up, size/0.75 would pass the int range, so the result is capped at
                // Integer.MAX_VALUE.
                expectedSize = Integer.MAX_VALUE;
            }
        }
        return expectedSize;
    }

    public static final Map mapOfPair(Pair pair) {
        Intrinsics.checkNotNullParameter(pair, "pair");
        Map singletonMap = Collections.singletonMap(pair.getFirst(), pair.getSecond());
        Intrinsics.checkNotNullExpressionValue(singletonMap, "singletonMap(pair.first, pair.second)");
        return singletonMap;
    }
    public static final Map toSingleEntryMap(Map map) {
        Intrinsics.checkNotNullParameter(map, "<this>");
        // Takes only the first entry, so the map must be non-empty (next() throws
        // NoSuchElementException otherwise), and any other entries are ignored.
        Map.Entry e = (Map.Entry) map.entrySet().iterator().next();
        Map singletonMap = Collections.singletonMap(e.getKey(), e.getValue());
        Intrinsics.checkNotNullExpressionValue(singletonMap, "with(entries.iterator().…ingletonMap(key, value) }");
        return singletonMap;
    }
}
