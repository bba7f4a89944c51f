/*
 * A context that holds no elements, shared through INSTANCE behind a private constructor. fold
 * returns the initial value, get returns null, minusKey returns the same object, and plus returns
 * the other context unchanged.
 */
package coroutines;

import java.io.Serializable;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class EmptyContext implements CoroutineContext, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override
    public Object fold(Object r, Function2 function2) {
        Intrinsics.checkNotNullParameter(function2, "operation");
        // The operation is checked for null but never called, because there is nothing to fold.
        return r;
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return null;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return context;
    }

    private EmptyContext() {
    }

    public String toString() {
        return "EmptyCoroutineContext";
    }

    public int hashCode() {
        // A constant hash code.
        return 0;
    }
}
