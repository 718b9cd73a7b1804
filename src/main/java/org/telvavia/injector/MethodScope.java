package org.telvavia.injector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the enter handler of a scope around the target's body. Enter runs first and takes a
 * leading prefix of the target's arguments. Its return value is the token that the exit handler
 * receives after the body returns or throws.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodScope {
    /** Target method selectors. */
    String[] method();

    /** Name of the exit handler: void exit() or void exit(Token), static like the target. */
    String exit() default "";

    /** Skips the exit handler when the token is null. The token must be a reference. */
    boolean skipExitOnNull() default false;

    /** What happens when exit throws while the body's exception unwinds. */
    ExceptionPolicy exceptionPolicy() default ExceptionPolicy.SUPPRESS_EXIT;

    /** False when the target has no obfuscation mapping. */
    boolean remap() default true;
}
