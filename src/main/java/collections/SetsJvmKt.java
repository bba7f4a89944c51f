/*
 * Wraps one element in an immutable single-element set from Collections.singleton and checks the
 * result for null.
 */
package collections;

import java.util.Collections;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

abstract class SetsJvmKt {
    public static final <T> Set<T> singletonSet(T element) {
            Set<T> singleton = Collections.singleton(element);
            Intrinsics.checkNotNullExpressionValue(singleton, "singleton(element)");
            return singleton;
        }
}
