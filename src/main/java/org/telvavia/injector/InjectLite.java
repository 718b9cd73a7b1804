package org.telvavia.injector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Slice;

/**
 * Calls the annotated handler at each injection point. The handler takes a leading prefix of the
 * target's arguments.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectLite {
    /** Target method selectors. */
    String[] method();

    /** Injection points where the handler is called. */
    At[] at();

    /** Slices that narrow the search for injection points. */
    Slice[] slice() default {};

    /** Returns the handler's value from the target, so the handler returns the target's type. */
    boolean cancel() default false;

    /** With cancel, returns the handler's value only when it is not null. */
    boolean cancelOnNonNull() default false;

    /** False when the target has no obfuscation mapping. */
    boolean remap() default true;
}
