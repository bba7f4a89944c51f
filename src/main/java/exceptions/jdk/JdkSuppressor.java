/*
 * Overrides suppress to call Throwable.addSuppressed directly instead of through reflection, with
 * the same null checks on both arguments.
 */
package exceptions.jdk;

import exceptions.ReflectionSuppressor;
import kotlin.jvm.internal.Intrinsics;

public class JdkSuppressor extends ReflectionSuppressor {
    @Override
    public void suppress(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        cause.addSuppressed(exception);
    }
}
