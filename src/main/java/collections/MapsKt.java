/*
 * Public facade: mapCapacity forwards to MapsJvmKt.capacityFor, and emptyMap and toMap forward to
 * MapsKtBase.
 */
package collections;

import java.util.Map;

public abstract class MapsKt extends CollectionsBaseKt {
    public static int mapCapacity(int expectedSize) {
        return MapsJvmKt.capacityFor(expectedSize);
    }

    public static Map emptyMap() {
        return MapsKtBase.emptyMap();
    }

    public static Map toMap(Iterable iterable) {
        return MapsKtBase.toMap(iterable);
    }
}
