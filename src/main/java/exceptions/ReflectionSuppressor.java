/*
 * Attaches one throwable to another as suppressed by looking up Throwable.addSuppressed through
 * reflection once, in a holder class that is loaded on first use. If no matching method is found,
 * suppress does nothing. Anything thrown during the call is rethrown without wrapping.
 * createSuppressor returns a NoSuppressor, and JdkSuppressor overrides suppress to call the method
 * directly.
 */
package exceptions;

import java.lang.reflect.Method;

import collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import suppression.NoSuppressor;
import suppression.Suppressor;

public class ReflectionSuppressor {
    /**
     * Holder class whose static initializer runs the first time suppress reads
     * addSuppressedMethod, so the lookups happen once per class load.
     */
    private static final class ThrowableMethods {
        public static final ThrowableMethods INSTANCE = new ThrowableMethods();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            // getMethods lists the public methods, inherited ones included, in no fixed order, so
            // each search keeps the first match it finds.
            Method[] throwableMethods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");

            // first addSuppressed method taking a single Throwable
            Method addSuppressed = null;
            for (Method it : throwableMethods) {
                boolean matches = false;
                if (Intrinsics.areEqual(it.getName(), "addSuppressed")) {
                    Class[] parameterTypes = it.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    // singleOrNull equals Throwable.class only when the method takes exactly one
                    // parameter of that type, so overloads with other signatures are skipped.
                    if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        matches = true;
                    }
                }

                if (matches) {
                    addSuppressed = it;
                    break;
                }
            }
            // Stays null when nothing matched, and suppress then skips the call.
            addSuppressedMethod = addSuppressed;

            Method getSuppressed = null;
            // Matched by name only, with no check of the parameter types.
            for (Method method : throwableMethods) {
                if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                    getSuppressed = method;
                    break;
                }
            }
            getSuppressedMethod = getSuppressed;
        }
    }

    public void suppress(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method addSuppressedMethod = ThrowableMethods.addSuppressedMethod;
            if (addSuppressedMethod != null) {
                // invoke wraps any exception thrown by addSuppressed in an
                // InvocationTargetException, and that wrapper is what the catch rethrows.
                addSuppressedMethod.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns. The throw keyword only satisfies the compiler, and the
            // checked reflection exceptions escape without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    public Suppressor createSuppressor() {
        return new NoSuppressor();
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because generics are erased, this cast is unchecked at run time.
        throw (T) thrown;
    }
}
